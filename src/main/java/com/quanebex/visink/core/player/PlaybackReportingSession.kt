/*
 * Turns the lifecycle of one playback request into report payloads of the type
 * PlaybackReportWriting.report accepts, and enforces their order. Progress is only produced after
 * start and before stop. Stop can be produced once, even without a start. All methods lock the
 * session instance, so the flags and track indexes change together. Each payload snapshots the
 * current track selection.
 */
package com.quanebex.visink.core.player

class PlaybackReportingSession(
    private val request: PlaybackRequest,
) {
    /**
     * Once stopped is set, no later start, progress or track update has any effect.
     */
    private var started = false
    private var stopped = false
    /**
     * Both indexes go through the same policy mapping here and in updateTrackSelection.
     */
    private var audioStreamIndex = PlaybackSelectionPolicy.serverAudioStreamIndex(
        request.resolveRequest?.audioStreamIndex
    )
    private var subtitleStreamIndex = PlaybackSelectionPolicy.serverSubtitleStreamIndex(
        request.resolveRequest?.subtitleStreamIndex
    )

    @Synchronized
    fun start(positionMs: Long, isPaused: Boolean = false): PlaybackReportPayload? {
        // Returns null on a repeat start or after stop, so callers send nothing.
        if (started || stopped) return null
        started = true
        return payload(PlaybackReportKind.Started, positionMs, isPaused)
    }

    @Synchronized
    fun progress(positionMs: Long, isPaused: Boolean): PlaybackReportPayload? {
        if (!started || stopped) return null
        return payload(PlaybackReportKind.Progress, positionMs, isPaused)
    }

    @Synchronized
    fun stopped(positionMs: Long): PlaybackReportPayload? {
        // Does not require started, so a session stopped before starting still yields one Stopped
        // payload.
        if (stopped) return null
        stopped = true
        return payload(PlaybackReportKind.Stopped, positionMs, isPaused = true)
    }

    @Synchronized
    fun updateTrackSelection(audioStreamIndex: Int?, subtitleStreamIndex: Int?) {
        if (stopped) return
        this.audioStreamIndex = PlaybackSelectionPolicy.serverAudioStreamIndex(audioStreamIndex)
        this.subtitleStreamIndex =
            PlaybackSelectionPolicy.serverSubtitleStreamIndex(subtitleStreamIndex)
    }

    private fun payload(
        kind: PlaybackReportKind,
        positionMs: Long,
        isPaused: Boolean,
    ): PlaybackReportPayload = PlaybackReportPayload(
        kind = kind,
        itemId = request.itemId,
        mediaSourceId = request.mediaSourceId,
        playSessionId = request.playSessionId,
        // Milliseconds to 100-nanosecond ticks.
        positionTicks = positionMs.coerceAtLeast(0L) * 10_000L,
        canSeek = true,
        isPaused = isPaused,
        playMethod = request.decision,
        audioStreamIndex = audioStreamIndex,
        subtitleStreamIndex = subtitleStreamIndex,
    )
}
