/*
 * Holds the playback failure state and turns each action into one effect through send, which is
 * the only public way to change that state. Backend failures are passed to a recovery gate, which
 * either yields a retry plan or leads to a presented failure. The gate keeps its own state across
 * operations until ResetAutomaticRecovery. retryInFlight guards manual retries: BeginRetry sets
 * it, while CompleteRetry, CancelWork, presented failures and non-recovery operations clear it.
 */
package com.quanebex.visink.core.player

class PlaybackFailureCoordinator {
    /**
     * Each change reassigns a new copy rather than mutating the state in place.
     */
    var state: PlaybackFailureState = PlaybackFailureState()
        private set
    private val automaticRecoveryGate = PlaybackAutomaticRecoveryGate()

    fun send(action: PlaybackFailureAction): PlaybackFailureEffect = when (action) {
        is PlaybackFailureAction.BeginOperation -> beginOperation(action)
        is PlaybackFailureAction.PresentFailure -> presentFailure(action.failureClass)
        is PlaybackFailureAction.BackendFailed -> handleBackendFailure(action)
        is PlaybackFailureAction.RecordFallbackFailure -> recordFallbackFailure(action.detail)
        // A startup timeout is presented as a network failure and ends any retry in flight.
        PlaybackFailureAction.StartupTimedOut -> {
            state = state.copy(
                failureClass = PlaybackFailureClass.Network,
                retryInFlight = false,
            )
            PlaybackFailureEffect.FailurePresented(PlaybackFailureClass.Network)
        }
        PlaybackFailureAction.BeginRetry -> beginRetry()
        PlaybackFailureAction.CompleteRetry,
        PlaybackFailureAction.CancelWork,
        -> {
            state = state.copy(retryInFlight = false)
            PlaybackFailureEffect.None
        }
        PlaybackFailureAction.ClearFallbackDetail -> {
            state = state.copy(firstFallbackFailureDetail = null)
            PlaybackFailureEffect.None
        }
        PlaybackFailureAction.ResetAutomaticRecovery -> {
            automaticRecoveryGate.reset()
            PlaybackFailureEffect.None
        }
    }

    private fun beginOperation(action: PlaybackFailureAction.BeginOperation): PlaybackFailureEffect {
        state = state.copy(
            failureClass = null,
            firstFallbackFailureDetail = if (action.preserveFallbackDetail) {
                state.firstFallbackFailureDetail
            } else {
                null
            },
            retryInFlight = if (action.kind == PlaybackOperationKind.Recovery) {
                state.retryInFlight
            } else {
                false
            },
        )
        return PlaybackFailureEffect.None
    }

    private fun presentFailure(failureClass: PlaybackFailureClass): PlaybackFailureEffect {
        state = state.copy(
            failureClass = failureClass,
            retryInFlight = false,
        )
        return PlaybackFailureEffect.FailurePresented(failureClass)
    }

    private fun recordFallbackFailure(detail: String?): PlaybackFailureEffect {
        // Null details are ignored, and a later detail never replaces the first one. For example,
        // details "a" then "b" keep "a".
        if (detail != null && state.firstFallbackFailureDetail == null) {
            state = state.copy(firstFallbackFailureDetail = detail)
        }
        return PlaybackFailureEffect.None
    }

    private fun handleBackendFailure(
        action: PlaybackFailureAction.BackendFailed,
    ): PlaybackFailureEffect {
        // While a manual retry is running, backend failures produce no effect and never reach the
        // gate.
        if (state.retryInFlight) return PlaybackFailureEffect.None
        // A null plan from the gate means no automatic recovery is available, so the failure is
        // presented instead.
        val plan = automaticRecoveryGate.nextPlan(
            decision = action.decision,
            forceTranscoding = action.forceTranscoding,
            failureClass = action.failureClass,
        ) ?: return presentFailure(action.failureClass)
        // Only the first fallback failure detail is kept.
        state = state.copy(
            failureClass = null,
            firstFallbackFailureDetail = if (
                plan.usesFallback &&
                state.firstFallbackFailureDetail == null &&
                action.detail != null
            ) {
                action.detail
            } else {
                state.firstFallbackFailureDetail
            },
        )
        // Clearing failureClass above hides any shown failure while the automatic retry runs.
        // retryInFlight is left unchanged.
        return PlaybackFailureEffect.AutomaticRetry(plan)
    }

    private fun beginRetry(): PlaybackFailureEffect {
        // A second BeginRetry while one is running returns None, so only one RetryStarted is
        // emitted until the flag is cleared.
        if (state.retryInFlight) return PlaybackFailureEffect.None
        state = state.copy(retryInFlight = true)
        return PlaybackFailureEffect.RetryStarted
    }
}
