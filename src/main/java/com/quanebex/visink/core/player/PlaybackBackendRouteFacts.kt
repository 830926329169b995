/*
 * Fixed inputs the routing policy reads for the first choice and every recovery step.
 */
package com.quanebex.visink.core.player

data class PlaybackBackendRouteFacts(
    val deliveryMode: StreamDecision,
    val mediaClass: PlaybackMediaClass,
    val media3Capability: PlaybackCapabilityVerdict,
    val libVlcAvailable: Boolean,
)
