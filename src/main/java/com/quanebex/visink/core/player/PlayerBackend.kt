/*
 * Contract a playback engine implements. Only play, pause, seekTo, setPlaybackRate and release
 * must be implemented. Every other member falls back to an idle, unsupported default.
 */
package com.quanebex.visink.core.player

/** Playback engine abstraction; optional capabilities have no-op defaults. */
interface PlayerBackend {
    val backendId: PlaybackBackendId get() = PlaybackBackendId.Unknown
    /**
     * Defaults to isPlaying, which itself defaults to false.
     */
    val playWhenReady: Boolean get() = isPlaying
    val state: PlaybackBackendState get() = PlaybackBackendState.Idle
    val trackState: PlaybackBackendTrackState get() = PlaybackBackendTrackState()

    fun setListener(listener: PlayerBackendListener?) = Unit

    /**
     * Returns false by default, so a caller sees the output as not attached.
     */
    fun attachVideoOutput(output: PlayerVideoOutput): Boolean = false

    fun detachVideoOutput() = Unit

    fun play()

    fun pause()

    fun seekTo(positionMs: Long)

    fun setPlaybackRate(rate: Float)

    fun selectAudioTrack(trackId: String): Boolean = false

    /**
     * A null trackId turns subtitles off. The default implementation returns false for any id.
     */
    fun selectSubtitleTrack(trackId: String?): Boolean = false

    val currentPositionMs: Long get() = 0L

    val durationMs: Long? get() = null

    val isPlaying: Boolean get() = false

    fun release()
}
