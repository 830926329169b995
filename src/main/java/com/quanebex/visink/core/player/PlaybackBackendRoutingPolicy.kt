/*
 * Chooses a playback backend and decides what to do after one fails, from the facts, the attempt
 * state and the failure alone, with no state of its own. Media3 is the default. LibVLC is picked
 * up front only for local progressive media that Media3 is known not to handle, and otherwise only
 * after a Media3 capability failure. In recover, the order of the checks means transport failures
 * and failures from a backend other than the current one end routing before any fallback is
 * weighed.
 */
package com.quanebex.visink.core.player

object PlaybackBackendRoutingPolicy {
    fun initial(facts: PlaybackBackendRouteFacts): PlaybackBackendRouteDecision {
        // All four conditions must hold. For example, StaticProgressive media, a non-transcode
        // delivery, LibVLC present and Media3 rated Unsupported gives LibVlc with
        // KnownCapabilityGap.
        if (
            facts.mediaClass in localProgressiveClasses &&
            facts.deliveryMode != StreamDecision.Transcode &&
            facts.libVlcAvailable &&
            facts.media3Capability == PlaybackCapabilityVerdict.Unsupported
        ) {
            return PlaybackBackendRouteDecision.UseBackend(
                PlaybackBackendId.LibVlc,
                PlaybackBackendRouteReason.KnownCapabilityGap,
            )
        }
        return PlaybackBackendRouteDecision.UseBackend(
            PlaybackBackendId.Media3,
            PlaybackBackendRouteReason.Primary,
        )
    }

    fun recover(
        facts: PlaybackBackendRouteFacts,
        attempts: PlaybackBackendAttemptState,
        failure: PlaybackBackendFailure,
    ): PlaybackBackendRouteDecision {
        // Authentication, network and timeout errors end routing whichever backend reported them.
        if (failure.kind in transportFailures) {
            return PlaybackBackendRouteDecision.TerminalFailure(PlaybackBackendRouteReason.TransportFailure)
        }
        // A failure reported by a backend other than the current one ends routing as not eligible.
        if (attempts.currentBackend != null && failure.backendId != attempts.currentBackend) {
            return PlaybackBackendRouteDecision.TerminalFailure(PlaybackBackendRouteReason.FailureNotEligible)
        }

        // Once transcoded delivery is in play, any failure past the checks above ends routing.
        if (facts.deliveryMode == StreamDecision.Transcode || attempts.serverTranscodeAttempted) {
            return PlaybackBackendRouteDecision.TerminalFailure(PlaybackBackendRouteReason.FallbackExhausted)
        }

        val localSourceEligible = facts.mediaClass in localProgressiveClasses
        val capabilityFailure = failure.kind in capabilityFailures
        if (!capabilityFailure) {
            return PlaybackBackendRouteDecision.TerminalFailure(PlaybackBackendRouteReason.FailureNotEligible)
        }
        // Example: Media3 reports DecoderRuntime on StaticProgressive media with LibVLC present
        // and untried, which gives LibVlc. A later LibVlc Extractor failure skips this branch and
        // reaches the transcode request.
        if (
            failure.backendId == PlaybackBackendId.Media3 &&
            capabilityFailure &&
            localSourceEligible &&
            facts.libVlcAvailable &&
            !attempts.libVlcAttempted
        ) {
            return PlaybackBackendRouteDecision.UseBackend(
                PlaybackBackendId.LibVlc,
                PlaybackBackendRouteReason.CapabilityFailure,
            )
        }
        if (!attempts.serverTranscodeAttempted) {
            return PlaybackBackendRouteDecision.RequestServerTranscode(
                PlaybackBackendRouteReason.LocalBackendsExhausted,
            )
        }
        return PlaybackBackendRouteDecision.TerminalFailure(PlaybackBackendRouteReason.FallbackExhausted)
    }

    private val localProgressiveClasses = setOf(
        PlaybackMediaClass.StaticProgressive,
        PlaybackMediaClass.GeneratedProgressive,
    )

    private val capabilityFailures = setOf(
        PlaybackBackendFailureKind.UnsupportedFormat,
        PlaybackBackendFailureKind.Extractor,
        PlaybackBackendFailureKind.DecoderInitialization,
        PlaybackBackendFailureKind.DecoderRuntime,
    )

    private val transportFailures = setOf(
        PlaybackBackendFailureKind.Authentication,
        PlaybackBackendFailureKind.Network,
        PlaybackBackendFailureKind.Timeout,
    )
}
