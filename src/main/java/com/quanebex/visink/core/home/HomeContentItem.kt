package com.quanebex.visink.core.home

import com.quanebex.visink.core.artwork.ArtworkResource

/**
 * Catalog item rendered by the home screen.
 *
 * Refers only to prepared artwork resources.
 */
data class HomeContentItem(
    val id: String,
    val title: String,
    val year: String?,
    val createdAt: String?,
    val posterArtwork: ArtworkResource?,
    val landscapeArtwork: ArtworkResource?,
    val unwatchedCount: Int,
    val kind: HomeContentKind,
    /** Series identity, for episode items. */
    val seriesId: String? = null,
    /** Episode count, when known. */
    val episodeCount: Int? = null,
    /** Source genres. */
    val genres: List<String> = emptyList(),
    /** Community rating, when known. */
    val communityRating: Double? = null,
    /** Video-quality badge, when known. */
    val qualityBadge: String? = null,
)
