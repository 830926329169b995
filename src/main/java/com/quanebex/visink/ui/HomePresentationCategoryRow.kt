package com.quanebex.visink.ui

import com.quanebex.visink.core.content.ContentCard

data class HomePresentationCategoryRow(
    val items: List<ContentCard>,
)
