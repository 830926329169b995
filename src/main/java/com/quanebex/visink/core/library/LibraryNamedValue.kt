package com.quanebex.visink.core.library

data class LibraryNamedValue(
    val id: String,
    val name: String,
)
