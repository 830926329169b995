/*
 * Wraps a replaceable PlayerBackend and forwards playback, seek, rate, track and video-output
 * calls to it. Alongside that it remembers the caller's intent (play-when-ready, rate and chosen
 * tracks) so the intent can be replayed onto a new backend. snapshot captures that intent plus the
 * current position. replaceBackend tears down the old backend, builds the new one, reattaches
 * output and listener, then reapplies the snapshot. Once released, by release or by a failed
 * replacement, each mutator returns early and replaceBackend throws.
 */
package com.quanebex.visink.core.player

class PlayerManager(
    private var backend: PlayerBackend
) {
    private var listener: PlayerBackendListener? = null
    private var videoOutput: PlayerVideoOutput? = null
    private var released = false

    /**
     * Seeded from the backend once, then changed only by play, pause and replaceBackend, so
     * playWhenReady reports intent rather than live backend state.
     */
    private var desiredPlayWhenReady: Boolean = backend.playWhenReady
    private var playbackRate: Float = 1f
    private var selectedAudioTrackId: String? = null
    private var selectedSubtitleTrackId: String? = null
    /**
     * Tells "subtitles explicitly off" (true with a null id) apart from "never chosen" (false), so
     * replaceBackend re-selects subtitles only when a choice was made.
     */
    private var subtitleSelectionDefined: Boolean = false

    val state: PlaybackBackendState
        get() = backend.state

    val currentPositionMs: Long
        get() = backend.currentPositionMs.coerceAtLeast(0)

    val durationMs: Long?
        get() = backend.durationMs?.takeIf { it > 0L }

    val isPlaying: Boolean
        get() = backend.isPlaying

    val playWhenReady: Boolean
        get() = desiredPlayWhenReady

    val backendId: PlaybackBackendId
        get() = backend.backendId

    val trackState: PlaybackBackendTrackState
        get() = backend.trackState

    val videoOutputAttached: Boolean
        get() = videoOutput != null

    fun setListener(listener: PlayerBackendListener?) {
        if (released) return
        this.listener = listener
        backend.setListener(listener)
    }

    fun attachVideoOutput(output: PlayerVideoOutput): Boolean {
        if (released) return false
        // Reattaching the same instance (identity, not equality) is a no-op that reports success
        // without touching the backend.
        if (videoOutput === output) return true
        if (videoOutput != null) {
            backend.detachVideoOutput()
        }
        val attached = backend.attachVideoOutput(output)
        // If the backend rejects the output, the old one is already detached, so no output is
        // recorded.
        videoOutput = if (attached) output else null
        return attached
    }

    fun detachVideoOutput() {
        if (released) return
        if (videoOutput != null) {
            backend.detachVideoOutput()
            videoOutput = null
        }
    }

    fun play() {
        if (released) return
        desiredPlayWhenReady = true
        backend.play()
    }

    fun pause() {
        if (released) return
        desiredPlayWhenReady = false
        backend.pause()
    }

    fun seekTo(positionMs: Long) {
        if (released) return
        backend.seekTo(positionMs.coerceAtLeast(0L))
    }

    fun setPlaybackRate(rate: Float) {
        if (released) return
        // Throws IllegalArgumentException for NaN, infinity, zero or negative values, but only on
        // a live manager, since the released check runs first.
        require(rate.isFinite() && rate > 0f) { "Playback rate must be finite and positive." }
        playbackRate = rate
        backend.setPlaybackRate(rate)
    }

    fun selectAudioTrack(trackId: String): Boolean {
        if (released || trackId.isBlank()) return false
        val selected = backend.selectAudioTrack(trackId)
        if (selected) {
            selectedAudioTrackId = trackId
        }
        return selected
    }

    fun selectSubtitleTrack(trackId: String?): Boolean {
        // A null id is passed through to turn subtitles off; a blank id is rejected.
        if (released || (trackId != null && trackId.isBlank())) return false
        val selected = backend.selectSubtitleTrack(trackId)
        if (selected) {
            selectedSubtitleTrackId = trackId
            subtitleSelectionDefined = true
        }
        return selected
    }

    /**
     * Records selections without contacting the backend; they take effect through the next
     * snapshot and replaceBackend.
     */
    fun rememberTrackSelection(
        audioTrackId: String?,
        subtitleTrackId: String?,
        subtitleSelectionDefined: Boolean
    ) {
        if (released) return
        require(audioTrackId == null || audioTrackId.isNotBlank())
        require(subtitleTrackId == null || subtitleTrackId.isNotBlank())
        selectedAudioTrackId = audioTrackId
        selectedSubtitleTrackId = subtitleTrackId
        this.subtitleSelectionDefined = subtitleSelectionDefined
    }

    fun snapshot(): PlaybackBackendSnapshot {
        return PlaybackBackendSnapshot(
            positionMs = currentPositionMs,
            playWhenReady = desiredPlayWhenReady,
            playbackRate = playbackRate,
            selectedAudioTrackId = selectedAudioTrackId,
            selectedSubtitleTrackId = selectedSubtitleTrackId,
            subtitleSelectionDefined = subtitleSelectionDefined
        )
    }

    fun replaceBackend(
        snapshot: PlaybackBackendSnapshot = snapshot(),
        createBackend: () -> PlayerBackend
    ): PlaybackBackendId {
        check(!released) { "PlayerManager is released." }

        // Listener is cleared before release so callbacks raised during the old backend's teardown
        // do not reach it.
        backend.setListener(null)
        if (videoOutput != null) {
            backend.detachVideoOutput()
        }
        backend.release()

        val replacement = try {
            createBackend()
        } catch (error: Throwable) {
            released = true
            videoOutput = null
            listener = null
            throw error
        }

        backend = replacement
        val output = videoOutput
        // On rejection the new backend is released and an IllegalStateException is thrown, leaving
        // the manager released.
        if (output != null && !backend.attachVideoOutput(output)) {
            backend.release()
            released = true
            videoOutput = null
            listener = null
            error("Replacement backend rejected the active video output.")
        }
        backend.setListener(listener)
        playbackRate = snapshot.playbackRate
        // Cleared so the select calls below record only tracks the new backend accepts.
        selectedAudioTrackId = null
        selectedSubtitleTrackId = null
        subtitleSelectionDefined = false
        backend.setPlaybackRate(snapshot.playbackRate)
        // A position of 0 needs no seek on a fresh backend.
        if (snapshot.positionMs > 0L) {
            backend.seekTo(snapshot.positionMs)
        }
        // Re-select through the manager so the remembered selection reflects the new backend.
        snapshot.selectedAudioTrackId?.let { selectAudioTrack(it) }
        if (snapshot.subtitleSelectionDefined) {
            selectSubtitleTrack(snapshot.selectedSubtitleTrackId)
        }
        desiredPlayWhenReady = snapshot.playWhenReady
        // Play state is applied last, after rate, seek and track selection.
        if (snapshot.playWhenReady) {
            backend.play()
        } else {
            backend.pause()
        }
        return backend.backendId
    }

    fun release() {
        if (released) return
        released = true
        // Listener is detached first so teardown callbacks are not delivered.
        backend.setListener(null)
        if (videoOutput != null) {
            backend.detachVideoOutput()
        }
        backend.release()
        videoOutput = null
        listener = null
    }
}
