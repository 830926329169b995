/*
 * Tracks the committed audio and subtitle indices and turns each switch request into an action:
 * no-op, rejection, inline apply, restore, or an asynchronous resolve operation. Each resolve
 * operation carries a generation number. select, retryPending and invalidatePendingSelection bump
 * the counter, and isCurrent accepts only the operation that matches both the counter and the
 * pending slot, so fail and complete ignore results from superseded operations. A resolve moves
 * from select to either complete, which recomputes the snapshot from the new track lists, or fail,
 * which leaves it waiting for retryPending. After close, select, selectPreview and retryPending do
 * nothing and isCurrent is false.
 */
package com.quanebex.visink.core.player

/** 协调音轨与字幕的选择，跟踪已提交的选择以及待解析的切换操作。 */
internal class PlaybackTrackSelectionCoordinator {
    /**
     * Starts on the first audio track with subtitles off, where -1 means no subtitle.
     */
    var selection: PlaybackTrackSelectionSnapshot =
        PlaybackTrackSelectionSnapshot(audioTrackIndex = 0, subtitleTrackIndex = -1)
        private set

    val audioTrackIndex: Int get() = selection.audioTrackIndex

    val subtitleTrackIndex: Int get() = selection.subtitleTrackIndex

    /**
     * True while a resolve operation is outstanding and has not yet completed or failed.
     */
    val isResolveInFlight: Boolean get() = pendingSelection?.resolving == true

    /**
     * True after fail, when retryPending can restart the same operation.
     */
    val hasPendingRetry: Boolean get() = pendingSelection?.resolving == false

    /**
     * Cleared only by close and never set back to true.
     */
    private var acceptsSelections: Boolean = true

    private var operationGeneration: Long = 0L

    private var pendingSelection: PendingSelection? = null

    private data class PendingSelection(val operation: PlaybackTrackSelectionOperation, val resolving: Boolean)

    fun synchronize(
        audioTracks: List<AudioTrack>,
        subtitleTracks: List<SubtitleTrack>,
        requestedAudioStreamIndex: Int?,
        preferredAudioLanguage: String?,
        requestedSubtitleStreamIndex: Int?,
        preferredSubtitleLanguage: String?,
        forceSubtitleOff: Boolean = false,
    ): PlaybackTrackSelectionSnapshot {
        /**
         * Any in-flight resolve is discarded before the selection is recomputed, so its later
         * complete or fail returns false.
         */
        invalidatePendingSelection()
        val audioIndex =
            PlaybackSelectionPolicy.audioIndex(
                tracks = audioTracks,
                requestedStreamIndex = requestedAudioStreamIndex,
                preferredLanguage = preferredAudioLanguage,
            )
                // 未匹配到音轨时回退到第一条音轨。
                ?: 0
        val subtitleIndex =
            when {
                forceSubtitleOff -> -1
                else ->
                    PlaybackSelectionPolicy.subtitleIndex(
                        tracks = subtitleTracks,
                        requestedStreamIndex = requestedSubtitleStreamIndex,
                        preferredLanguage = preferredSubtitleLanguage,
                    ) ?: -1
            }
        selection = PlaybackTrackSelectionSnapshot(audioIndex, subtitleIndex)
        return selection
    }

    fun select(
        kind: PlaybackTrackSelectionKind,
        targetTrackIndex: Int,
        plan: PlaybackTrackSwitchPlan,
        positionMs: Long,
        playWhenReady: Boolean,
    ): PlaybackTrackSelectionAction {
        if (!acceptsSelections) return PlaybackTrackSelectionAction.NoOp
        if (plan.mode == PlaybackTrackSwitchMode.Reject) {
            return PlaybackTrackSelectionAction.Rejected(kind)
        }

        val currentIndex = kind.currentIndex()
        val activePending = pendingSelection
        // Choosing the committed track with nothing pending changes nothing; with a switch
        // pending, the same choice cancels that switch instead.
        if (targetTrackIndex == currentIndex && activePending == null) {
            return PlaybackTrackSelectionAction.NoOp
        }

        // Bumping the generation here makes any earlier outstanding operation stale, whichever
        // branch follows.
        operationGeneration++
        if (targetTrackIndex == currentIndex) {
            pendingSelection = null
            return PlaybackTrackSelectionAction.RestoreCommitted(
                kind = kind,
                resumePlayback = activePending?.operation?.playWhenReady == true,
            )
        }
        // Only the first operation of a chain gets pauseBeforeResolve, so later operations inherit
        // the play state recorded before that first pause.
        val operationPlayWhenReady = activePending?.operation?.playWhenReady ?: playWhenReady
        if (plan.mode == PlaybackTrackSwitchMode.Inline) {
            selection =
                when (kind) {
                    PlaybackTrackSelectionKind.Audio -> selection.copy(audioTrackIndex = targetTrackIndex)
                    PlaybackTrackSelectionKind.Subtitle -> selection.copy(subtitleTrackIndex = targetTrackIndex)
                }
            pendingSelection = null
            // Resume is requested only when an abandoned pending switch was playing; for example,
            // pending with playWhenReady true gives true, and no pending switch gives false.
            return PlaybackTrackSelectionAction.ApplyInline(kind, plan, activePending != null && operationPlayWhenReady)
        }

        // Negative positions are clamped to 0, so -50 becomes 0.
        val operation =
            PlaybackTrackSelectionOperation(
                generation = operationGeneration,
                kind = kind,
                targetTrackIndex = targetTrackIndex,
                plan = plan,
                positionMs = positionMs.coerceAtLeast(0L),
                playWhenReady = operationPlayWhenReady,
                pauseBeforeResolve = activePending == null,
            )
        pendingSelection = PendingSelection(operation, resolving = true)
        return PlaybackTrackSelectionAction.Resolve(operation)
    }

    /** 只改变已提交的轨道引用，并使待处理的切换失效。 */
    fun selectPreview(kind: PlaybackTrackSelectionKind, targetTrackIndex: Int): Boolean {
        // Returns false when closed or when the track is already committed, leaving any pending
        // switch untouched.
        if (!acceptsSelections || targetTrackIndex == kind.currentIndex()) {
            return false
        }
        invalidatePendingSelection()
        selection =
            when (kind) {
                PlaybackTrackSelectionKind.Audio -> selection.copy(audioTrackIndex = targetTrackIndex)
                PlaybackTrackSelectionKind.Subtitle -> selection.copy(subtitleTrackIndex = targetTrackIndex)
            }
        return true
    }

    fun retryPending(positionMs: Long): PlaybackTrackSelectionOperation? {
        if (!acceptsSelections) return null
        // Only a failed operation, where resolving is false, can be retried; an in-flight
        // operation or no operation returns null.
        val pending = pendingSelection?.takeUnless { it.resolving } ?: return null
        // The retry gets a fresh generation and the current position, and pauseBeforeResolve is
        // cleared.
        operationGeneration++
        val retry =
            pending.operation.copy(
                generation = operationGeneration,
                positionMs = positionMs.coerceAtLeast(0L),
                pauseBeforeResolve = false,
            )
        pendingSelection = PendingSelection(retry, resolving = true)
        return retry
    }

    fun isCurrent(operation: PlaybackTrackSelectionOperation): Boolean {
        // After cancelPendingSelection, synchronize or a newer select, the counter has moved on
        // and this returns false.
        return acceptsSelections && operation.generation == operationGeneration &&
            pendingSelection?.operation?.generation == operation.generation
    }

    fun fail(operation: PlaybackTrackSelectionOperation): Boolean {
        if (!isCurrent(operation)) return false
        // Keeps the operation but marks it as not resolving, which sets hasPendingRetry.
        pendingSelection = PendingSelection(operation, resolving = false)
        return true
    }

    fun complete(
        operation: PlaybackTrackSelectionOperation,
        audioTracks: List<AudioTrack>,
        subtitleTracks: List<SubtitleTrack>,
        requestedAudioStreamIndex: Int?,
        preferredAudioLanguage: String?,
        requestedSubtitleStreamIndex: Int?,
        preferredSubtitleLanguage: String?,
    ): Boolean {
        if (!isCurrent(operation)) return false
        // The snapshot comes from the resolved track lists, not from targetTrackIndex; without a
        // match, audio falls back to 0 and subtitles to -1.
        val audioIndex =
            PlaybackSelectionPolicy.audioIndex(
                tracks = audioTracks,
                requestedStreamIndex = requestedAudioStreamIndex,
                preferredLanguage = preferredAudioLanguage,
            ) ?: 0
        val subtitleIndex =
            PlaybackSelectionPolicy.subtitleIndex(
                tracks = subtitleTracks,
                requestedStreamIndex = requestedSubtitleStreamIndex,
                preferredLanguage = preferredSubtitleLanguage,
            ) ?: -1
        selection = PlaybackTrackSelectionSnapshot(audioIndex, subtitleIndex)
        pendingSelection = null
        return true
    }

    fun close() {
        // After this, isCurrent is always false, so no outstanding operation can complete or fail.
        acceptsSelections = false
        invalidatePendingSelection()
    }

    fun cancelPendingSelection() {
        // Does nothing after close, which already invalidated any pending switch.
        if (!acceptsSelections) return
        invalidatePendingSelection()
    }

    private fun invalidatePendingSelection() {
        // Incrementing rather than resetting keeps every previously issued generation stale.
        operationGeneration++
        pendingSelection = null
    }

    private fun PlaybackTrackSelectionKind.currentIndex(): Int =
        when (this) {
            PlaybackTrackSelectionKind.Audio -> selection.audioTrackIndex
            PlaybackTrackSelectionKind.Subtitle -> selection.subtitleTrackIndex
        }
}
