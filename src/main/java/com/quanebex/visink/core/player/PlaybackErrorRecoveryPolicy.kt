/*
 * Decides whether a playback failure is retried automatically and builds a recovery plan. The
 * manual flag is passed first and the automatic flag fills the last two arguments.
 */
package com.quanebex.visink.core.player

/** Only backend failures on a stream that is not already transcoded are retried automatically. */
object PlaybackErrorRecoveryPolicy {
    fun shouldAutomaticallyRetry(
        decision: StreamDecision,
        forceTranscoding: Boolean,
        alreadyAttempted: Boolean,
        failureClass: PlaybackFailureClass = PlaybackFailureClass.Backend,
    ): Boolean =
        failureClass == PlaybackFailureClass.Backend &&
            !alreadyAttempted &&
            decision != StreamDecision.Transcode &&
            !forceTranscoding

    fun retry(
        decision: StreamDecision,
        forceTranscoding: Boolean,
        failureClass: PlaybackFailureClass = PlaybackFailureClass.Backend,
    ): PlaybackRecoveryPlan {
        // alreadyAttempted is fixed to false, so only the failure class, stream decision and
        // forced transcoding decide the result.
        val automatic = shouldAutomaticallyRetry(
            decision = decision,
            forceTranscoding = forceTranscoding,
            alreadyAttempted = false,
            failureClass = failureClass,
        )
        // Manual retry is still offered when transcoding is already forced. For example, Backend
        // with forceTranscoding true gives manual true and automatic false.
        val manual = automatic || forceTranscoding
        return PlaybackRecoveryPlan(manual, automatic, automatic)
    }
}
