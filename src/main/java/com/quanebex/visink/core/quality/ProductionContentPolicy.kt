/*
 * Chooses a launch mode from three flags, and allows acceptance overrides and fixtures only when
 * debuggable.
 */
package com.quanebex.visink.core.quality

object ProductionContentPolicy {
    fun resolveLaunchMode(
        debuggable: Boolean,
        previewRequested: Boolean,
        hasSession: Boolean,
    ): ContentLaunchMode = when {
        // Checked first, so debuggable=true with previewRequested=true gives DebugPreview even
        // when hasSession is false.
        debuggable && previewRequested -> ContentLaunchMode.DebugPreview
        !hasSession -> ContentLaunchMode.AuthenticationRecovery
        else -> ContentLaunchMode.Runtime
    }

    fun requireDebug(debuggable: Boolean) {
        check(debuggable) { "Acceptance overrides are debug-only." }
    }

    fun acceptsFixture(debuggable: Boolean, requested: Boolean): Boolean =
        debuggable && requested
}
