package com.quanebex.visink.core.player

/** Callbacks from a [PlayerBackend]; all have no-op defaults. */
interface PlayerBackendListener {
    fun onIsPlayingChanged(isPlaying: Boolean, playWhenReady: Boolean) = Unit

    fun onStateChanged(state: PlaybackBackendState) = Unit

    fun onTracksChanged() = Unit

    fun onFailure(failure: PlaybackBackendFailure) = Unit
}
