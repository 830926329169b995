/*
 * Pairs a slice of cards with its start index and total count.
 */
package com.quanebex.visink.core.content

data class ContentItemsPage(
    val items: List<ContentCard>,
    val startIndex: Int,
    val totalRecordCount: Int,
)
