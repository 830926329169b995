package com.quanebex.visink.ui.search

data class SearchServerBreakdownVisual(
    val serverName: String,
    val count: Int,
    val color: Int,
)
