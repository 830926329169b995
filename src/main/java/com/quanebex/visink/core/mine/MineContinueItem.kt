/*
 * Describes one resumable item with its artwork, progress and resume position in milliseconds.
 */
package com.quanebex.visink.core.mine

import com.quanebex.visink.core.artwork.ArtworkResource

/**
 * playerTitle defaults to title, and itemType defaults to Video.
 */
data class MineContinueItem(
    val id: String,
    val title: String,
    val playerTitle: String = title,
    val subtitle: String,
    val artwork: ArtworkResource?,
    val progress: Double,
    val resumePositionMs: Long,
    val itemType: String = "Video",
    val seriesId: String? = null,
    val officialRating: String? = null,
)
