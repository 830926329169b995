/*
 * Wraps a failed report write, keeping the payload whose delivery failed.
 */
package com.quanebex.visink.core.player

class PlaybackReportWriteException(
    val payload: PlaybackReportPayload,
    cause: Throwable,
) : Exception("Playback ${payload.kind.name} report failed.", cause)
