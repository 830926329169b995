/*
 * Tracks, for one playing item, whether a next-up candidate is known, where playback stands and
 * whether a launch is pending, and turns each event into at most one PlaybackNextUpAction for the
 * caller to carry out. The caller starts a lookup with beginCandidateLookup, passes the result to
 * resolveCandidate, then reports progress, phase changes, ticks and the natural end;
 * evaluateProgress shows or hides the card against the policy's appearance point. Launches are
 * leased by generation number: beginAdvance hands one out, completeAdvance acts only on the
 * current one, and invalidateAdvanceLease bumps the counter so stale results are ignored.
 * onPlaybackRestarted clears per-play state but keeps the candidate.
 */
package com.quanebex.visink.core.player

/**
 * Decides when the next-up card is shown, counted down, hidden and advanced for the current item.
 */
internal class PlaybackNextUpCoordinator(
    private val currentItemId: String,
    private val autoAdvanceEnabled: Boolean,
    private val autoAdvanceMs: Long = 15_000L,
    private val naturalEndCountdownMs: Long = 8_000L,
) {
    /**
     * Unavailable means both that a lookup found nothing usable and that a launch succeeded;
     * either way a new lookup may begin.
     */
    private enum class CandidateState { NotRequested, Loading, Available, Unavailable }

    private var candidateState: CandidateState = CandidateState.NotRequested
    private var candidate: PlaybackNextUpItem? = null
    /**
     * Once set, progress never shows the card again and a natural end finishes the player; only a
     * restart clears it.
     */
    private var dismissedForCurrentItem = false
    var presentation: PlaybackNextUpPresentation? = null
        private set

    var phase: PlaybackNextUpPhase = PlaybackNextUpPhase.Idle
        private set
    private var lastPositionMs = 0L
    private var lastDurationMs = 0L
    private var outroStartMs: Long? = null
    private var trustOutro = false
    /**
     * Latched by onNaturalEnd; while set, phase stays Ended and progress updates record values but
     * return no action.
     */
    private var naturalEndHandled = false
    /**
     * Set when the end arrives at position zero; resolveCandidate then only stores its result.
     */
    private var recoveringEarlyEnd = false
    /**
     * Blocks ticks and automatic advances but not requestAdvance; set by dismissal, every launch
     * start and failed launches, and cleared only by a restart.
     */
    private var autoAdvanceSuspended = false
    private var launchGeneration = 0L
    /**
     * Non-null exactly while a launch handed out by beginAdvance awaits completeAdvance.
     */
    private var activeLaunchGeneration: Long? = null

    val hasCandidate: Boolean get() = candidateState == CandidateState.Available && candidate != null
    val isVisible: Boolean get() = presentation != null
    val playbackEnded: Boolean get() = naturalEndHandled
    /**
     * Ticks run only while an auto-advancing card has time left, no launch is pending,
     * auto-advance is not suspended and the phase is Playing or Ended.
     */
    val shouldScheduleTick: Boolean
        get() = presentation?.let {
            it.autoAdvances &&
                it.remainingMs > 0L &&
                !autoAdvanceSuspended &&
                activeLaunchGeneration == null &&
                phase in setOf(PlaybackNextUpPhase.Playing, PlaybackNextUpPhase.Ended)
        } == true

    /**
     * Returns false while a lookup runs or a candidate is held, so the caller should not fetch;
     * from NotRequested or Unavailable it starts a fresh lookup.
     */
    fun beginCandidateLookup(): Boolean {
        if (candidateState in setOf(CandidateState.Loading, CandidateState.Available)) return false
        candidateState = CandidateState.Loading
        candidate = null
        return true
    }

    fun resolveCandidate(item: PlaybackNextUpItem?): PlaybackNextUpAction? {
        // A blank id or the current item's own id counts as no candidate.
        val resolved = item?.takeIf { it.id.isNotBlank() && it.id != currentItemId }
        candidate = resolved
        candidateState = if (resolved == null) CandidateState.Unavailable else CandidateState.Available
        if (recoveringEarlyEnd) return null
        // A result arriving after the natural end either renders the card with the end countdown
        // or finishes the player.
        if (naturalEndHandled) {
            return when {
                dismissedForCurrentItem -> PlaybackNextUpAction.FinishPlayer
                resolved != null -> renderAfterNaturalEnd()
                else -> PlaybackNextUpAction.FinishPlayer
            }
        }
        // Same id with changed details redraws the visible card while keeping its countdown.
        presentation?.let { current ->
            if (resolved != null && current.item.id == resolved.id && current.item != resolved) {
                presentation = current.copy(item = resolved)
                return PlaybackNextUpAction.Render(requireNotNull(presentation))
            }
        }
        return evaluateProgress()
    }

    fun onPlaybackProgress(
        durationMs: Long,
        positionMs: Long,
        phase: PlaybackNextUpPhase,
        outroStartMs: Long? = this.outroStartMs,
        trustOutro: Boolean = this.trustOutro,
    ): PlaybackNextUpAction? {
        onPlaybackPhase(phase)
        // True only when a known positive duration grows: 0 to 60000 is not growth, 60000 to 90000
        // is.
        val durationExpanded = durationMs > lastDurationMs && lastDurationMs > 0L
        lastDurationMs = durationMs.coerceAtLeast(0L)
        lastPositionMs = positionMs.coerceAtLeast(0L)
        // A negative outro start is dropped to null.
        this.outroStartMs = outroStartMs?.takeIf { it >= 0L }
        this.trustOutro = trustOutro
        if (naturalEndHandled) return null
        return evaluateProgress(durationExpanded = durationExpanded)
    }

    fun onPlaybackPhase(value: PlaybackNextUpPhase) {
        if (!naturalEndHandled) phase = value
    }

    fun onTick(elapsedMs: Long): PlaybackNextUpAction? {
        if (!shouldScheduleTick || elapsedMs <= 0L) return null
        val current = presentation ?: return null
        // With 3000 ms left and a 5000 ms tick the remainder clamps to 0, which starts the
        // automatic advance instead of a redraw.
        val remaining = (current.remainingMs - elapsedMs).coerceAtLeast(0L)
        presentation = current.copy(remainingMs = remaining)
        if (remaining == 0L) return requestAutomaticAdvance()
        return PlaybackNextUpAction.Render(requireNotNull(presentation))
    }

    /**
     * Returns null after the first end, so only one natural end is handled per play.
     */
    fun onNaturalEnd(positionMs: Long): PlaybackNaturalEndTransition? {
        if (naturalEndHandled) return null
        naturalEndHandled = true
        phase = PlaybackNextUpPhase.Ended
        lastPositionMs = positionMs.coerceAtLeast(0L)
        // An end reported at position zero is treated as an early end: the card is cleared, any
        // pending launch lease is dropped, and the caller is told to recover.
        if (lastPositionMs == 0L) {
            recoveringEarlyEnd = true
            presentation = null
            invalidateAdvanceLease()
            return PlaybackNaturalEndTransition(PlaybackNextUpAction.RecoverEarlyEnd)
        }
        val action = when {
            // A pending launch waits for its completion, dismissal beats a candidate, and a lookup
            // in flight waits for resolveCandidate to render or finish.
            activeLaunchGeneration != null -> PlaybackNextUpAction.WaitForCandidate
            dismissedForCurrentItem -> PlaybackNextUpAction.FinishPlayer
            candidateState == CandidateState.Loading -> PlaybackNextUpAction.WaitForCandidate
            candidate != null -> renderAfterNaturalEnd()
            else -> PlaybackNextUpAction.FinishPlayer
        }
        return PlaybackNaturalEndTransition(action)
    }

    fun dismiss(): PlaybackNextUpAction? {
        if (presentation == null && activeLaunchGeneration == null) return null
        dismissedForCurrentItem = true
        presentation = null
        autoAdvanceSuspended = true
        // Dropping the lease makes a later completeAdvance for that launch return null.
        invalidateAdvanceLease()
        return PlaybackNextUpAction.Hide
    }

    /**
     * Ignores suspension, so a manual advance still works after a dismissal or a failed launch.
     */
    fun requestAdvance(): PlaybackNextUpAction? = beginAdvance()

    fun requestAutomaticAdvance(): PlaybackNextUpAction? {
        if (autoAdvanceSuspended) return null
        return beginAdvance()
    }

    fun ownsAdvance(generation: Long): Boolean = activeLaunchGeneration == generation

    /**
     * Treats the pending launch as failed, which redraws the card for a manual retry; null when
     * none is pending.
     */
    fun cancelActiveAdvance(): PlaybackNextUpAction? = activeLaunchGeneration?.let { generation ->
        completeAdvance(generation, succeeded = false)
    }

    /**
     * Returns null with no candidate or while a launch is pending; each launch gets a fresh
     * generation.
     */
    private fun beginAdvance(): PlaybackNextUpAction? {
        val current = candidate ?: return null
        if (activeLaunchGeneration != null) return null
        launchGeneration += 1L
        activeLaunchGeneration = launchGeneration
        autoAdvanceSuspended = true
        return PlaybackNextUpAction.Advance(
            PlaybackNextUpLaunch(generation = launchGeneration, item = current),
        )
    }

    fun completeAdvance(generation: Long, succeeded: Boolean): PlaybackNextUpAction? {
        // Stale or unknown generations are ignored.
        if (activeLaunchGeneration != generation) return null
        activeLaunchGeneration = null
        if (!succeeded) {
            autoAdvanceSuspended = true
            return renderForManualRetry()
        }
        // Success drops the candidate so beginCandidateLookup accepts a lookup for the new item.
        presentation = null
        candidate = null
        candidateState = CandidateState.Unavailable
        return PlaybackNextUpAction.Hide
    }

    /**
     * The candidate is kept, so the card can reappear without a new lookup; the outro hints are
     * kept too.
     */
    fun onPlaybackRestarted() {
        naturalEndHandled = false
        recoveringEarlyEnd = false
        dismissedForCurrentItem = false
        autoAdvanceSuspended = false
        phase = PlaybackNextUpPhase.Idle
        presentation = null
        lastPositionMs = 0L
        lastDurationMs = 0L
        invalidateAdvanceLease()
    }

    private fun evaluateProgress(durationExpanded: Boolean = false): PlaybackNextUpAction? {
        val current = candidate ?: return null
        // Nothing happens without a candidate, after dismissal, while a launch is pending or
        // before the duration is known.
        if (dismissedForCurrentItem || activeLaunchGeneration != null || lastDurationMs <= 0L) return null
        val appearAt = PlaybackNextUpPolicy.appearAtMs(lastDurationMs, outroStartMs, trustOutro)
        if (lastPositionMs < appearAt) {
            if (presentation == null) return null
            presentation = null
            // A grown duration only hides the card; otherwise moving back counts as a dismissal.
            if (!durationExpanded) {
                dismissedForCurrentItem = true
                autoAdvanceSuspended = true
                invalidateAdvanceLease()
            }
            return PlaybackNextUpAction.Hide
        }
        // A visible card is left alone; ticks drive its countdown.
        if (presentation != null) return null
        val autoMs = PlaybackNextUpPolicy.autoAdvanceMs(lastDurationMs, lastPositionMs)
        // With no countdown time left and auto-advance on and not suspended, the advance starts at
        // once instead of showing the card.
        if (autoAdvanceEnabled && autoMs == 0L && !autoAdvanceSuspended) return requestAutomaticAdvance()
        // Remaining is at least 1 ms and total is capped by autoAdvanceMs: with autoMs 20000 and
        // autoAdvanceMs 15000, remaining is 20000 and total 15000; with autoMs 4000 both are 4000.
        val remaining = autoMs.coerceAtLeast(1L)
        val total = remaining.coerceAtMost(autoAdvanceMs.coerceAtLeast(1L))
        presentation = PlaybackNextUpPresentation(
            item = current,
            remainingMs = remaining,
            totalMs = total,
            autoAdvances = autoAdvanceEnabled,
        )
        return PlaybackNextUpAction.Render(requireNotNull(presentation))
    }

    /**
     * Keeps a visible card's countdown, otherwise starts naturalEndCountdownMs fresh, e.g. 8000 of
     * 8000.
     */
    private fun renderAfterNaturalEnd(): PlaybackNextUpAction.Render {
        val current = requireNotNull(candidate)
        val existing = presentation
        val remaining = existing?.remainingMs?.coerceAtLeast(1L) ?: naturalEndCountdownMs.coerceAtLeast(1L)
        val total = existing?.totalMs?.coerceAtLeast(1L) ?: remaining
        presentation = PlaybackNextUpPresentation(
            item = current,
            remainingMs = remaining,
            totalMs = total,
            autoAdvances = autoAdvanceEnabled,
        )
        return PlaybackNextUpAction.Render(requireNotNull(presentation))
    }

    /**
     * Redraws without auto-advance so ticks stop; remaining comes from the visible card, else the
     * media time left, e.g. duration 60000 and position 55000 give 5000, else the end countdown.
     */
    private fun renderForManualRetry(): PlaybackNextUpAction.Render {
        val current = requireNotNull(candidate)
        val existing = presentation
        val actualRemaining = (lastDurationMs - lastPositionMs).coerceAtLeast(0L)
        val remaining = existing?.remainingMs?.coerceAtLeast(1L)
            ?: actualRemaining.takeIf { it > 0L }
            ?: naturalEndCountdownMs.coerceAtLeast(1L)
        val total = existing?.totalMs?.coerceAtLeast(1L) ?: remaining
        presentation = PlaybackNextUpPresentation(
            item = current,
            remainingMs = remaining,
            totalMs = total,
            autoAdvances = false,
        )
        return PlaybackNextUpAction.Render(requireNotNull(presentation))
    }

    /**
     * Bumping the counter even with no launch pending means no generation handed out earlier still
     * satisfies ownsAdvance.
     */
    private fun invalidateAdvanceLease() {
        launchGeneration += 1L
        activeLaunchGeneration = null
    }
}
