/*
 * Pairs a nullable Media3 id and support flag with an empty-by-default fingerprint.
 */
package com.quanebex.visink.core.player

data class PlaybackTrackMappingCandidate(
    val media3Id: String?,
    val isSupported: Boolean,
    val fingerprint: PlaybackTrackFingerprint = PlaybackTrackFingerprint(),
)
