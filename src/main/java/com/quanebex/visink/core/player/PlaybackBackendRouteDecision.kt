/*
 * Outcomes of one routing step: play on a named backend, ask the server to transcode, or stop,
 * each with its reason.
 */
package com.quanebex.visink.core.player

sealed class PlaybackBackendRouteDecision {
    data class UseBackend(
        val backendId: PlaybackBackendId,
        val reason: PlaybackBackendRouteReason,
    ) : PlaybackBackendRouteDecision()

    data class RequestServerTranscode(val reason: PlaybackBackendRouteReason) : PlaybackBackendRouteDecision()

    data class TerminalFailure(val reason: PlaybackBackendRouteReason) : PlaybackBackendRouteDecision()
}
