/*
 * Holds one search hit, with its display fields and the server it came from; seriesId is null
 * unless set.
 */
package com.quanebex.visink.core.search

import com.quanebex.visink.core.artwork.ArtworkResource

data class SearchResultItem(
    val id: String,
    val sourceItemId: String,
    val title: String,
    val subtitle: String,
    val metaPrimary: String?,
    val artwork: ArtworkResource?,
    val server: SearchServerId,
    val serverDisplayName: String,
    val year: Int?,
    val mediaKind: SearchMediaKind,
    val seriesId: String? = null,
)
