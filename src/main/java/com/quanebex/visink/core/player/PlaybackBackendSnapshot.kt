/*
 * Playback position, play intent, speed and chosen audio and subtitle tracks held as one value.
 */
package com.quanebex.visink.core.player

data class PlaybackBackendSnapshot(
    val positionMs: Long,
    val playWhenReady: Boolean,
    val playbackRate: Float,
    val selectedAudioTrackId: String?,
    val selectedSubtitleTrackId: String?,
    val subtitleSelectionDefined: Boolean = false,
)
