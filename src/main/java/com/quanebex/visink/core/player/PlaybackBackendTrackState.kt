package com.quanebex.visink.core.player

/**
 * Presentation-relevant active playback roles.
 */
data class PlaybackBackendTrackState(
    val videoActive: Boolean = false,
    val audioActive: Boolean = false,
    val subtitleActive: Boolean = false,
)
