/*
 * Decides the session state at launch in two steps. restore works from the stored, override and
 * injected session flags. When restore returns Validating with shouldValidate, the caller's
 * validation result goes to resolveValidation for the final state.
 */
package com.quanebex.visink.core.session

object SessionLifecycle {
    /**
     * 只有存在保存的会话、且没有 launch override 或注入的会话时才需要校验；
     * 有 launch override 或注入的会话时直接视为已登录。
     */
    fun restore(
        hasStoredSession: Boolean,
        hasLaunchOverride: Boolean = false,
        hasInjectedSession: Boolean = false,
    ): SessionLaunchDecision {
        // A missing stored session gives SignedOut only when neither override nor injection is set.
        if (!hasStoredSession && !hasLaunchOverride && !hasInjectedSession) {
            return SessionLaunchDecision(LaunchSessionState.SignedOut, shouldValidate = false)
        }
        // This line is reached only when at least one flag is set, so an override or injection
        // wins over a stored session. For example, stored=true and override=true gives SignedIn
        // without validation.
        if (hasLaunchOverride || hasInjectedSession) {
            return SessionLaunchDecision(LaunchSessionState.SignedIn, shouldValidate = false)
        }
        // Only a stored session with no override or injection gets here.
        return SessionLaunchDecision(LaunchSessionState.Validating, shouldValidate = true)
    }

    /**
     * 只有会话被明确拒绝时才清除保存的会话；传输失败或响应无效时保留。
     */
    fun resolveValidation(outcome: SessionValidationOutcome): SessionLaunchDecision = when (outcome) {
        SessionValidationOutcome.Valid -> SessionLaunchDecision(LaunchSessionState.SignedIn, shouldValidate = false)
        SessionValidationOutcome.Rejected -> SessionLaunchDecision(
            state = LaunchSessionState.SignedOut,
            shouldValidate = false,
            shouldClearStoredSession = true,
        )
        SessionValidationOutcome.TransportFailure,
        SessionValidationOutcome.InvalidResponse -> SessionLaunchDecision(
            LaunchSessionState.SignedOut,
            shouldValidate = false,
        )
    }
}
