/*
 * Outcomes returned by the coordinator's send. None means that only state changed, or that nothing
 * did.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackFailureEffect {
    data class AutomaticRetry(val plan: PlaybackRecoveryPlan) : PlaybackFailureEffect

    data class FailurePresented(val failureClass: PlaybackFailureClass) : PlaybackFailureEffect

    data object RetryStarted : PlaybackFailureEffect

    data object None : PlaybackFailureEffect
}
