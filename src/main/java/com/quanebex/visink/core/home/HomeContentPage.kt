package com.quanebex.visink.core.home

/** Catalog page plus the paging metadata it was requested with. */
data class HomeContentPage(
    val items: List<HomeContentItem>,
    val totalCount: Int,
    val startIndex: Int,
    val limit: Int,
)
