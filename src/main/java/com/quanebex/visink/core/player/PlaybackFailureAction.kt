/*
 * Inputs to the failure coordinator's send method. Each variant is one playback event, and the
 * coordinator maps it to a state change and a single effect.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackFailureAction {
    /**
     * Starting an operation clears the shown failure. preserveFallbackDetail keeps the first
     * recorded fallback detail, and a Recovery kind keeps the current retryInFlight flag.
     */
    data class BeginOperation(
        val kind: PlaybackOperationKind,
        val preserveFallbackDetail: Boolean = false,
    ) : PlaybackFailureAction

    data class PresentFailure(val failureClass: PlaybackFailureClass) : PlaybackFailureAction

    data class BackendFailed(
        val decision: StreamDecision,
        val forceTranscoding: Boolean,
        val failureClass: PlaybackFailureClass,
        val detail: String?,
    ) : PlaybackFailureAction

    data class RecordFallbackFailure(val detail: String?) : PlaybackFailureAction

    data object StartupTimedOut : PlaybackFailureAction

    data object BeginRetry : PlaybackFailureAction

    data object CompleteRetry : PlaybackFailureAction

    data object CancelWork : PlaybackFailureAction

    data object ClearFallbackDetail : PlaybackFailureAction

    data object ResetAutomaticRecovery : PlaybackFailureAction
}
