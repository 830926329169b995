package com.quanebex.visink.core.home

data class HomeSessionFailure(val message: String)
