/*
 * Describes one entry in a media library: a titled item of some kind, with optional artwork,
 * descriptive metadata and watch progress.
 */
package com.quanebex.visink.core.library

import com.quanebex.visink.core.artwork.ArtworkResource

/**
 * Only id, title and kind are required; every other field defaults to null, zero or an empty list,
 * so an item can be built from partial data.
 */
data class LibraryItem(
    val id: String,
    val title: String,
    val year: String? = null,
    val createdAt: String? = null,
    val posterArtwork: ArtworkResource? = null,
    val landscapeArtwork: ArtworkResource? = null,
    val artworkFallbackKey: String? = null,
    val unwatchedCount: Int = 0,
    val kind: LibraryMediaKind,
    val seriesId: String? = null,
    val episodeCount: Int? = null,
    val genres: List<String> = emptyList(),
    val studios: List<LibraryNamedValue> = emptyList(),
    val communityRating: Double? = null,
    val qualityBadge: String? = null,
    val played: Boolean? = null,
    val playedPercentage: Double? = null,
    val playbackPositionTicks: Long = 0L
)
