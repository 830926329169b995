package com.quanebex.visink.core.home

/** Page of continue-watching items with their total count. */
data class HomeContentResumePage(
    val items: List<HomeResumeItem>,
    val totalCount: Int,
)
