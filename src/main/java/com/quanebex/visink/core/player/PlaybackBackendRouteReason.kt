/*
 * Why a route decision was made; each decision type carries one of these.
 */
package com.quanebex.visink.core.player

enum class PlaybackBackendRouteReason {
    Primary,
    KnownCapabilityGap,
    CapabilityFailure,
    LocalBackendsExhausted,
    TransportFailure,
    FailureNotEligible,
    FallbackExhausted,
}
