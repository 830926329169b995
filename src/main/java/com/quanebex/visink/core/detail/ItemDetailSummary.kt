/*
 * Compact item record where every field after kind defaults to null, so only id, title and kind
 * are required.
 */
package com.quanebex.visink.core.detail

import com.quanebex.visink.core.artwork.ArtworkResource

data class ItemDetailSummary(
    val id: String,
    val title: String,
    val kind: ItemDetailKind,
    val artwork: ArtworkResource? = null,
    val productionYear: Int? = null,
    val communityRating: Double? = null,
)
