/*
 * Immutable display data for one episode card: identity, code and titles, optional season and
 * episode numbers, runtime and position in ticks, artwork and play state.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.artwork.ArtworkResource

internal data class DetailEpisodeCard(
    val id: String,
    val code: String,
    val title: String,
    val fallbackSubtitle: String,
    val seasonIndex: Int?,
    val episodeIndex: Int?,
    val runtimeTicks: Long,
    val artwork: ArtworkResource?,
    val playedPercentage: Double?,
    val played: Boolean,
    val playbackPositionTicks: Long = 0L,
    val premiereDate: String? = null,
    val overview: String? = null,
)
