package com.quanebex.visink.core.session

/** 启动时的会话状态。 */
enum class LaunchSessionState {
    /** 没有可用的会话。 */
    SignedOut,

    /** 会话可直接使用。 */
    SignedIn,

    /** 正在校验保存的会话；失败回到未登录状态。 */
    Validating,
}
