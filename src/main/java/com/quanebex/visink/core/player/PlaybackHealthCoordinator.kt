/*
 * Supervises playback health and turns observations into intents; it never touches a player.
 * onSessionStarted arms a startup watchdog. Each onSample updates the confirmed-playback and
 * stable-progress tracking, then runs the resume, startup, buffering and playing watchdogs in that
 * order and returns the first action produced. beginRecovery charges a rolling budget and hands
 * out a lease numbered by generation. While that lease is active, samples and seeks are ignored
 * until completeRecovery, completeRecoveryWhenReady or cancelActiveRecovery clears it. Terminal
 * failures are flagged so that prepareManualRetry can clear them, and sustained stable playback
 * empties the budget.
 */
package com.quanebex.visink.core.player

/** 统一的播放器健康监督器。它只观察显式传入的快照，并输出意图，不直接持有 UI 或播放器。 */
internal class PlaybackHealthCoordinator(
    private val policy: PlaybackHealthPolicy = PlaybackHealthPolicy(),
    private val enabled: Boolean = true,
) {
    /**
     * Recovery timestamps, oldest first. They are pruned by the rolling window and cleared after
     * enough stable playback, and their count is compared against maximumRecoveryAttempts.
     */
    private val recoveryEventsMs = ArrayDeque<Long>()
    private var sessionAttached = false
    /**
     * Only ever incremented, so each lease gets a generation that no earlier lease used.
     */
    private var recoveryGeneration = 0L
    /**
     * Non-null while a lease is outstanding. onSample and onUserSeek return early for that whole
     * time.
     */
    private var activeRecoveryGeneration: Long? = null
    private var recoveryAwaitingReadyGeneration: Long? = null
    /**
     * Set by the first recovery and never cleared in this class. From then on, backend failures
     * can start a recovery even before playback has been confirmed.
     */
    private var preservePlaybackMode = false
    /**
     * Gates prepareManualRetry. recoveryExhausted records whether the terminal failure came from
     * an exhausted budget.
     */
    private var terminalSameModeFailure = false
    private var recoveryExhausted = false
    /**
     * Position that startup progress and confirmed playback are measured against. Session start
     * and user seek reset it.
     */
    private var startupBaselinePositionMs = 0L
    private var startupFalsePlayingStrikes = 0
    private var suppressBufferingStall = false
    /**
     * Each window pairs a baseline position with a deadline; a null window means that watchdog is
     * disarmed.
     */
    private var startupWindow: WatchdogWindow? = null
    private var bufferingWindow: WatchdogWindow? = null
    private var playingWindow: WatchdogWindow? = null
    private var resumeWindow: WatchdogWindow? = null
    /**
     * Phase of the previous sample, used only to detect a Paused to Playing transition.
     */
    private var previousPhase = PlaybackHealthPhase.Idle
    /**
     * These three fields are set and cleared together by recordStablePlaybackProgress and
     * resetStablePlaybackTracking.
     */
    private var stablePlaybackStartedAtMs: Long? = null
    private var lastStableProgressAtMs: Long? = null
    private var lastStableProgressPositionMs: Long? = null

    /** 当前仍计入恢复预算的同模式恢复事件数量。 */
    val recoveryAttemptCount: Int get() = recoveryEventsMs.size

    /** 是否已有真实画面进度；用于区分首次启动与播放中异常。 */
    var hasConfirmedPlayback = false
        private set

    /** 最新成功创建的恢复租约正等待匹配代次的复位快照。 */
    val isRecoveryAwaitingReady: Boolean
        get() = enabled && recoveryAwaitingReadyGeneration != null

    /** 判断异步引擎创建结果是否仍属于当前恢复租约；旧代次即使创建成功也不能接管真实状态。 */
    fun isRecoveryActive(generation: Long): Boolean =
        enabled && activeRecoveryGeneration == generation

    /** 在新播放器已附着但尚未复位前标记等待。 */
    fun markRecoveryAwaitingReady(generation: Long): Boolean {
        // A stale generation cannot mark itself as waiting, so a late engine from an older lease
        // is refused.
        if (!isRecoveryActive(generation)) return false
        recoveryAwaitingReadyGeneration = generation
        return true
    }

    /** 新播放器复位完成后解除恢复动作闸门。 */
    fun completeRecoveryWhenReady(): Boolean {
        val generation = recoveryAwaitingReadyGeneration ?: return false
        // The lease was cancelled or replaced after the mark was set, so the stale mark is dropped
        // without completing anything.
        if (!isRecoveryActive(generation)) {
            recoveryAwaitingReadyGeneration = null
            return false
        }
        // With succeeded = true this clears both generations and the terminal flags and returns
        // null, so its result can be discarded.
        completeRecovery(generation, succeeded = true)
        return true
    }

    /**
     * Clamps negative inputs to zero. Leaves hasConfirmedPlayback, the recovery budget and any
     * lease untouched.
     */
    fun onSessionStarted(elapsedRealtimeMs: Long, startupPositionMs: Long) {
        if (!enabled) return
        val now = elapsedRealtimeMs.coerceAtLeast(0L)
        sessionAttached = true
        startupBaselinePositionMs = startupPositionMs.coerceAtLeast(0L)
        previousPhase = PlaybackHealthPhase.Idle
        cancelWatchdogWindows()
        startupFalsePlayingStrikes = 0
        suppressBufferingStall = false
        // The startup watchdog fires only if the position stays at the start position for
        // watchdogWindowMs.
        startupWindow = watchdogWindow(now, startupBaselinePositionMs)
    }

    /**
     * Clears only sampling state; the lease, the budget and the terminal flags survive detaching.
     */
    fun detachSession() {
        sessionAttached = false
        previousPhase = PlaybackHealthPhase.Idle
        suppressBufferingStall = false
        cancelWatchdogWindows()
        resetStablePlaybackTracking()
    }

    fun onUserSeek(
        elapsedRealtimeMs: Long,
        targetPositionMs: Long,
        bufferedThroughMs: Long? = null,
    ) {
        if (!enabled || !sessionAttached || activeRecoveryGeneration != null) return
        val target = targetPositionMs.coerceAtLeast(0L)
        // Rebasing means confirmed playback now requires progress past the seek target. The
        // startup window is not re-armed, because the next line cancels it.
        startupBaselinePositionMs = target
        cancelWatchdogWindows()
        // Seek 取消旧的看门狗窗口；只有目标已被缓存时，才抑制缓冲卡顿检测。
        val targetIsImmediatelyBuffered = bufferedThroughMs
            ?.takeIf { it >= 0L }
            ?.let { target <= it } == true
        suppressBufferingStall = targetIsImmediatelyBuffered
    }

    /** 取消当前恢复并清除所有看门狗窗口。 */
    fun cancelActiveRecovery() {
        activeRecoveryGeneration = null
        recoveryAwaitingReadyGeneration = null
        suppressBufferingStall = false
        cancelWatchdogWindows()
    }

    fun onSample(sample: PlaybackHealthSample): PlaybackHealthAction? {
        if (!enabled || !sessionAttached || activeRecoveryGeneration != null) return null
        val now = sample.elapsedRealtimeMs.coerceAtLeast(0L)
        val position = sample.positionMs.coerceAtLeast(0L)
        // These run before previousPhase is overwritten, because updateResumeTransition compares
        // against the previous sample's phase.
        updateConfirmedPlayback(position)
        recordStablePlaybackProgress(now, sample.phase, position)
        updateResumeTransition(now, sample.phase, position)
        previousPhase = sample.phase
        if (
            !sample.hasPlayer ||
            sample.errorVisible ||
            sample.phase == PlaybackHealthPhase.Ended
        ) {
            // With no player, a visible error or an ended stream, no watchdog may stay armed;
            // otherwise a stale deadline could fire later.
            cancelWatchdogWindows()
            return null
        }
        // At most one action is returned per sample; a watchdog later in the chain is not
        // evaluated once an earlier one returns an action.
        evaluateResumeWatchdog(now, sample.phase, position)?.let { return it }
        evaluateStartupWatchdog(now, sample, position)?.let { return it }
        evaluateBufferingWatchdog(now, sample, position)?.let { return it }
        return evaluatePlayingWatchdog(now, sample, position)
    }

    /**
     * 只有真实恢复租约存在时才把后端错误升级为同模式终止失败。
     */
    fun onBackendFailure(
        elapsedRealtimeMs: Long,
        positionMs: Long,
    ): PlaybackHealthAction? {
        if (!enabled) return null
        // A backend error while a lease is active means the replacement engine itself failed, so
        // the coordinator reports a terminal error instead of retrying.
        if (activeRecoveryGeneration != null) {
            activeRecoveryGeneration = null
            recoveryAwaitingReadyGeneration = null
            terminalSameModeFailure = true
            recoveryExhausted = false
            cancelWatchdogWindows()
            return PlaybackHealthAction.ShowTerminalError(
                reason = PlaybackHealthRecoveryReason.RecoveryStartFailed,
                budgetExhausted = false,
            )
        }
        // 未确认过真实播放且未处于恢复模式的后端错误不触发自动恢复。
        if (!hasConfirmedPlayback && !preservePlaybackMode) return null
        return beginRecovery(
            nowMs = elapsedRealtimeMs.coerceAtLeast(0L),
            reason = PlaybackHealthRecoveryReason.BackendFailure,
            resumePositionMs = positionMs.coerceAtLeast(0L),
        )
    }

    fun completeRecovery(generation: Long, succeeded: Boolean): PlaybackHealthAction? {
        // Results for a stale or already-finished generation are ignored and return null.
        if (!enabled || activeRecoveryGeneration != generation) return null
        activeRecoveryGeneration = null
        recoveryAwaitingReadyGeneration = null
        if (succeeded) {
            // 恢复成功，清除终态失败标记。
            terminalSameModeFailure = false
            recoveryExhausted = false
            return null
        }
        // A failed recovery is terminal, but recoveryExhausted stays false so that
        // prepareManualRetry keeps the existing budget.
        terminalSameModeFailure = true
        recoveryExhausted = false
        cancelWatchdogWindows()
        return PlaybackHealthAction.ShowTerminalError(
            reason = PlaybackHealthRecoveryReason.RecoveryStartFailed,
            budgetExhausted = false,
        )
    }

    /**
     * Returns null unless a terminal failure is pending. The returned value always asks the caller
     * to preserve playback mode.
     */
    fun prepareManualRetry(): PlaybackHealthManualRetry? {
        if (!enabled || !terminalSameModeFailure) return null
        val resetBudget = recoveryExhausted
        if (resetBudget) {
            // 只有恢复预算真正耗尽时才清空预算和稳定播放跟踪；普通失败重试保留现有记录。
            recoveryEventsMs.clear()
            resetStablePlaybackTracking()
        }
        terminalSameModeFailure = false
        recoveryExhausted = false
        return PlaybackHealthManualRetry(
            preservePlaybackMode = true,
            resetRecoveryBudget = resetBudget,
        )
    }

    /**
     * After a Paused to Playing transition, the position must rise above the resume baseline
     * before the deadline. Example: if playback resumes at position 10000 and the position is
     * still 10000 at the deadline, a ResumeDeadPipeline recovery begins.
     */
    private fun evaluateResumeWatchdog(
        nowMs: Long,
        phase: PlaybackHealthPhase,
        positionMs: Long,
    ): PlaybackHealthAction? {
        val window = resumeWindow ?: return null
        if (phase != PlaybackHealthPhase.Playing) {
            resumeWindow = null
            return null
        }
        if (positionMs > window.baselinePositionMs) {
            resumeWindow = null
            return null
        }
        if (nowMs < window.deadlineMs) return null
        resumeWindow = null
        return beginRecovery(
            nowMs = nowMs,
            reason = PlaybackHealthRecoveryReason.ResumeDeadPipeline,
            resumePositionMs = positionMs,
        )
    }

    /**
     * Any position change disarms this watchdog for good. Each expiry re-arms it unless recovery
     * begins. Strikes count only expiries reached while Playing, and they accumulate across
     * re-arms; with a limit of 3, the third such expiry recovers.
     */
    private fun evaluateStartupWatchdog(
        nowMs: Long,
        sample: PlaybackHealthSample,
        positionMs: Long,
    ): PlaybackHealthAction? {
        val window = startupWindow ?: return null
        if (positionMs != window.baselinePositionMs) {
            startupWindow = null
            startupFalsePlayingStrikes = 0
            return null
        }
        if (nowMs < window.deadlineMs) return null
        if (sample.phase == PlaybackHealthPhase.Buffering) {
            startupWindow = watchdogWindow(nowMs, window.baselinePositionMs)
            return null
        }
        // Data arriving while the position has not moved since startup points to a stuck pipeline
        // rather than a slow network.
        if (hasActiveDownload(sample)) {
            startupWindow = null
            return beginRecovery(
                nowMs = nowMs,
                reason = PlaybackHealthRecoveryReason.StartupStalledWithDownload,
                resumePositionMs = positionMs,
            )
        }
        if (sample.phase == PlaybackHealthPhase.Playing) {
            startupFalsePlayingStrikes += 1
            if (startupFalsePlayingStrikes >= policy.startupFalsePlayingStrikeLimit) {
                startupWindow = null
                return beginRecovery(
                    nowMs = nowMs,
                    reason = PlaybackHealthRecoveryReason.StartupFalsePlaying,
                    resumePositionMs = positionMs,
                )
            }
        }
        startupWindow = watchdogWindow(nowMs, window.baselinePositionMs)
        return null
    }

    private fun evaluateBufferingWatchdog(
        nowMs: Long,
        sample: PlaybackHealthSample,
        positionMs: Long,
    ): PlaybackHealthAction? {
        if (sample.phase != PlaybackHealthPhase.Buffering) {
            bufferingWindow = null
            // Idle keeps the suppression, so a seek's suppression survives an Idle sample that
            // comes before buffering.
            if (sample.phase != PlaybackHealthPhase.Idle) suppressBufferingStall = false
            return null
        }
        if (suppressBufferingStall) {
            bufferingWindow = null
            return null
        }
        val window = bufferingWindow
        if (window == null) {
            bufferingWindow = watchdogWindow(nowMs, positionMs)
            return null
        }
        if (nowMs < window.deadlineMs) return null
        // A moved position or ongoing loading is treated as progress, so the window is re-armed
        // from the current position instead of firing.
        if (positionMs != window.baselinePositionMs || hasLiveLoad(sample)) {
            bufferingWindow = watchdogWindow(nowMs, positionMs)
            return null
        }
        bufferingWindow = null
        return beginRecovery(
            nowMs = nowMs,
            reason = PlaybackHealthRecoveryReason.BufferingStalledWithoutData,
            resumePositionMs = positionMs,
        )
    }

    private fun evaluatePlayingWatchdog(
        nowMs: Long,
        sample: PlaybackHealthSample,
        positionMs: Long,
    ): PlaybackHealthAction? {
        // Position 0 is excluded, so a player stuck at the very start is left to the startup
        // watchdog.
        if (sample.phase != PlaybackHealthPhase.Playing || positionMs <= 0L) {
            playingWindow = null
            return null
        }
        val window = playingWindow
        if (window == null) {
            playingWindow = watchdogWindow(nowMs, positionMs)
            return null
        }
        if (nowMs < window.deadlineMs) return null
        if (positionMs != window.baselinePositionMs) {
            playingWindow = watchdogWindow(nowMs, positionMs)
            return null
        }
        playingWindow = null
        return beginRecovery(
            nowMs = nowMs,
            reason = PlaybackHealthRecoveryReason.PlayingFrozen,
            resumePositionMs = positionMs,
        )
    }

    /**
     * Expired events are pruned first. If the remaining count already reaches the limit, a
     * terminal error is returned with no lease. Example: with a limit of 3 and a 60000 ms window,
     * events at 0, 10000 and 20000 block a recovery at 30000. At 70000, the first two have elapsed
     * at least 60000 and are pruned, so recovery proceeds.
     */
    private fun beginRecovery(
        nowMs: Long,
        reason: PlaybackHealthRecoveryReason,
        resumePositionMs: Long,
    ): PlaybackHealthAction {
        pruneRecoveryEvents(nowMs)
        suppressBufferingStall = false
        cancelWatchdogWindows()
        if (recoveryEventsMs.size >= policy.maximumRecoveryAttempts) {
            terminalSameModeFailure = true
            recoveryExhausted = true
            return PlaybackHealthAction.ShowTerminalError(reason, budgetExhausted = true)
        }
        recoveryEventsMs.addLast(nowMs)
        // 恢复后需重新证明连续稳定播放，才能清空恢复预算。
        resetStablePlaybackTracking()
        preservePlaybackMode = true
        val generation = recoveryGeneration + 1L
        recoveryGeneration = generation
        activeRecoveryGeneration = generation
        recoveryAwaitingReadyGeneration = null
        return PlaybackHealthAction.RecoverSameMode(
            PlaybackHealthRecoveryLease(
                generation = generation,
                reason = reason,
                resumePositionMs = resumePositionMs.coerceAtLeast(0L),
            ),
        )
    }

    private fun updateResumeTransition(
        nowMs: Long,
        phase: PlaybackHealthPhase,
        positionMs: Long,
    ) {
        if (previousPhase == PlaybackHealthPhase.Paused && phase == PlaybackHealthPhase.Playing) {
            // The resume check uses resumeVerificationDelayMs, not the general watchdogWindowMs.
            resumeWindow = WatchdogWindow(positionMs, nowMs + policy.resumeVerificationDelayMs)
        } else if (phase != PlaybackHealthPhase.Playing) {
            resumeWindow = null
        }
    }

    /**
     * One-way: nothing in this class sets it back to false.
     */
    private fun updateConfirmedPlayback(positionMs: Long) {
        if (positionMs > startupBaselinePositionMs) hasConfirmedPlayback = true
    }

    /**
     * 只有连续采样中出现“正在播放且位置前进”才累积稳定时间。非播放状态、位置为 0 或相邻采样
     * 间隔过大时必须清空，防止把暂停前后的旧进度误判成稳定播放。
     */
    private fun recordStablePlaybackProgress(
        nowMs: Long,
        phase: PlaybackHealthPhase,
        positionMs: Long,
    ) {
        if (phase != PlaybackHealthPhase.Playing || positionMs <= 0L) {
            resetStablePlaybackTracking()
            return
        }
        val previousPosition = lastStableProgressPositionMs
        val previousAt = lastStableProgressAtMs
        // Example: a previous sample at position 1000 and time 5000, followed by position 1500 at
        // time 5500, is continuous when 500 is within maximumStableSampleGapMs.
        val continuousProgress = previousPosition != null &&
            positionMs > previousPosition &&
            previousAt != null &&
            nowMs >= previousAt &&
            nowMs - previousAt <= policy.maximumStableSampleGapMs
        if (!continuousProgress) {
            stablePlaybackStartedAtMs = nowMs
        } else if (stablePlaybackStartedAtMs == null) {
            stablePlaybackStartedAtMs = nowMs
        }
        lastStableProgressPositionMs = positionMs
        lastStableProgressAtMs = nowMs

        // Example: with stablePlaybackResetIntervalMs of 30000, continuous progress from time 0
        // clears the budget at time 30000 or later.
        val stableStartedAt = stablePlaybackStartedAtMs ?: return
        if (
            recoveryEventsMs.isNotEmpty() &&
            nowMs - stableStartedAt >= policy.stablePlaybackResetIntervalMs
        ) {
            recoveryEventsMs.clear()
            // 预算立即清零并重新计算稳定时长，后续再故障时不会继承已经完成的稳定窗口。
            stablePlaybackStartedAtMs = nowMs
        }
    }

    private fun pruneRecoveryEvents(nowMs: Long) {
        while (recoveryEventsMs.isNotEmpty()) {
            val elapsed = nowMs - recoveryEventsMs.first()
            // A negative elapsed value, from a clock earlier than the stored event, also discards
            // the event.
            if (elapsed < 0L || elapsed >= policy.recoveryRollingWindowMs) {
                recoveryEventsMs.removeFirst()
            } else {
                return
            }
        }
    }

    private fun cancelWatchdogWindows() {
        startupWindow = null
        bufferingWindow = null
        playingWindow = null
        resumeWindow = null
    }

    private fun resetStablePlaybackTracking() {
        stablePlaybackStartedAtMs = null
        lastStableProgressAtMs = null
        lastStableProgressPositionMs = null
    }

    private fun watchdogWindow(nowMs: Long, positionMs: Long): WatchdogWindow {
        return WatchdogWindow(
            baselinePositionMs = positionMs,
            deadlineMs = nowMs + policy.watchdogWindowMs,
        )
    }

    private fun hasActiveDownload(sample: PlaybackHealthSample): Boolean {
        // A missing rate counts as zero bytes per second.
        return (sample.downloadBytesPerSecond ?: 0L) >= policy.minimumActiveDownloadBytesPerSecond
    }

    private fun hasLiveLoad(sample: PlaybackHealthSample): Boolean {
        return sample.loadInFlight || hasActiveDownload(sample)
    }

    private data class WatchdogWindow(
        val baselinePositionMs: Long,
        val deadlineMs: Long,
    )
}
