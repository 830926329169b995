/*
 * A single suspending report operation that delivers one playback report payload.
 */
package com.quanebex.visink.core.player

fun interface PlaybackReportWriting {
    suspend fun report(payload: PlaybackReportPayload)
}
