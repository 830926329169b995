/*
 * Routes each thrown error to the activity's playback-report failure logging through a plain
 * function type.
 */
package com.quanebex.visink

internal class PlaybackReportFailureLogger(
    private val activity: PlayerActivity,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        activity.logPlaybackReportFailure(error)
    }
}
