/*
 * Pairs one sample's planned and captured positions with its fingerprint, plus an optional
 * reference fingerprint and identity distance.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackPictureSampleAnalysis(
    val sampleIndex: Int,
    val plannedPositionMs: Long,
    val capturedPositionMs: Long,
    val fingerprint: StrictPlaybackPictureFingerprint,
    val identityDistance: Double?,
    val referenceFingerprint: StrictPlaybackPictureReferenceFingerprint?,
)
