/*
 * Holds the home screen's title, subtitle and card lists for libraries, latest and resume items,
 * plus optional category rows.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.content.ContentCard

data class HomePresentationData(
    val title: String,
    val subtitle: String,
    val libraryViews: List<ContentCard>,
    val latestItems: List<ContentCard>,
    val resumeItems: List<ContentCard>,
    val categoryRows: List<HomePresentationCategoryRow> = emptyList(),
)
