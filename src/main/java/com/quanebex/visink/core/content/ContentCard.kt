/*
 * Carries the display fields of one content item as an immutable value; data-class equality and
 * copy() let callers compare cards or change single fields.
 */
package com.quanebex.visink.core.content

import com.quanebex.visink.core.artwork.ArtworkResource

/**
 * Callers must pass id, title, subtitle and badge; every other field defaults to an empty string,
 * 0, false, null or an empty list.
 */
data class ContentCard(
    val id: String,
    val title: String,
    val itemName: String = "",
    val subtitle: String,
    val badge: String,
    val type: String = "",
    val collectionType: String = "",
    val parentId: String = "",
    val seriesId: String = "",
    val seriesTitle: String = "",
    val overview: String = "",
    val primaryGenre: String = "",
    val runtimeTicks: Long = 0L,
    val productionYear: Int? = null,
    val communityRating: Double? = null,
    val episodeCount: Int? = null,
    val genres: List<String> = emptyList(),
    val qualityBadge: String? = null,
    val parentIndexNumber: Int? = null,
    val indexNumber: Int? = null,
    val primaryArtwork: ArtworkResource? = null,
    val backdropArtwork: ArtworkResource? = null,
    val playedPercentage: Double? = null,
    val playbackPositionTicks: Long = 0L,
    val isFavorite: Boolean = false,
    val isPlayed: Boolean = false,
    val artworkFallbackKey: String? = null,
)
