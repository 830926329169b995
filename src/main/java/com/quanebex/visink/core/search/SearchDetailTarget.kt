/*
 * Identifies the item to open in detail, with its media kind and title.
 */
package com.quanebex.visink.core.search

data class SearchDetailTarget(
    val sourceItemId: String,
    val mediaKind: SearchMediaKind,
    val title: String,
)
