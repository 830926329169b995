/*
 * Gates strict playback QA: it is enabled only when debuggable and explicitly requested, and
 * playback reporting is skipped while it is enabled.
 */
package com.quanebex.visink.core.player

object StrictPlaybackQaPolicy {
    fun requireDebuggableLaunch(
        debuggable: Boolean,
    ) {
        check(debuggable) {
            "Strict playback QA is Debug-only."
        }
    }

    fun isEnabled(
        debuggable: Boolean,
        explicitlyRequested: Boolean,
    ): Boolean = debuggable && explicitlyRequested

    fun shouldAttachPlaybackReporting(strictQaEnabled: Boolean): Boolean = !strictQaEnabled
}
