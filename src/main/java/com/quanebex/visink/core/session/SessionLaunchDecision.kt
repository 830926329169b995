/*
 * Launch outcome: the resulting state, whether validation runs, and whether stored credentials are
 * cleared.
 */
package com.quanebex.visink.core.session

data class SessionLaunchDecision(
    /** 启动后的会话状态。 */
    val state: LaunchSessionState,
    /** 需要校验保存的会话时为 true。 */
    val shouldValidate: Boolean,
    /** 保存的会话被拒绝后应清除。 */
    val shouldClearStoredSession: Boolean = false,
)
