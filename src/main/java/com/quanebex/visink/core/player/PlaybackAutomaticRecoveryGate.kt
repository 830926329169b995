/*
 * Keeps one flag per playback attempt. nextPlan returns a plan only while the policy allows it
 * given that flag, and reset clears the flag for a new attempt.
 */
package com.quanebex.visink.core.player

/**
 * 将单个播放尝试限制在一次自动恢复内。
 */
internal class PlaybackAutomaticRecoveryGate {
    private var attempted = false

    fun nextPlan(
        decision: StreamDecision,
        forceTranscoding: Boolean,
        failureClass: PlaybackFailureClass = PlaybackFailureClass.Backend,
    ): PlaybackRecoveryPlan? {
        if (!PlaybackErrorRecoveryPolicy.shouldAutomaticallyRetry(
                decision,
                forceTranscoding,
                attempted,
                failureClass,
            )
        ) {
            return null
        }
        // The flag is set before the plan is built, so the next failure in this attempt is passed
        // attempted = true.
        attempted = true
        return PlaybackErrorRecoveryPolicy.retry(decision, forceTranscoding, failureClass)
    }

    fun reset() {
        attempted = false
    }
}
