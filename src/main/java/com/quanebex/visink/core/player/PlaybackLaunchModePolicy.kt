package com.quanebex.visink.core.player

internal object PlaybackLaunchModePolicy {
    /**
     * Compared exactly against the launch action, so case and spelling must match.
     */
    const val PREVIEW_ACTION = "com.quanebex.visink.action.PLAYER_PREVIEW"

    /**
     * Preview mode applies only in debuggable builds and only when the
     * launch action is [PREVIEW_ACTION].
     */
    fun isPreview(debuggable: Boolean, action: String?): Boolean =
        debuggable && action == PREVIEW_ACTION
}
