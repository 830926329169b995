/*
 * Holds the route for one playback by asking PlaybackBackendRoutingPolicy for each decision,
 * folding it into the attempt state and returning it unchanged. start gives the first decision and
 * recover each later one. Each recover call sees the attempts recorded by earlier calls, so
 * neither LibVLC nor a server transcode is offered twice.
 */
package com.quanebex.visink.core.player

class PlaybackBackendRouteSession(val facts: PlaybackBackendRouteFacts) {
    /**
     * A stream that the server already transcodes counts as a transcode attempt from the start, so
     * recovery never requests another one.
     */
    var attempts: PlaybackBackendAttemptState = PlaybackBackendAttemptState(
        serverTranscodeAttempted = facts.deliveryMode == StreamDecision.Transcode,
    )
        private set

    fun start(): PlaybackBackendRouteDecision = record(PlaybackBackendRoutingPolicy.initial(facts))

    fun recover(failure: PlaybackBackendFailure): PlaybackBackendRouteDecision {
        return record(PlaybackBackendRoutingPolicy.recover(facts, attempts, failure))
    }

    private fun record(decision: PlaybackBackendRouteDecision): PlaybackBackendRouteDecision {
        attempts = when (decision) {
            is PlaybackBackendRouteDecision.UseBackend -> attempts.copy(
                currentBackend = decision.backendId,
                media3Attempted = attempts.media3Attempted || decision.backendId == PlaybackBackendId.Media3,
                libVlcAttempted = attempts.libVlcAttempted || decision.backendId == PlaybackBackendId.LibVlc,
            )
            is PlaybackBackendRouteDecision.RequestServerTranscode -> attempts.copy(
                serverTranscodeAttempted = true,
            )
            is PlaybackBackendRouteDecision.TerminalFailure -> attempts
        }
        return decision
    }
}
