/*
 * Holds one planned picture sample: its index, target playback position and acceptable reference
 * fingerprints.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackPictureReferenceSample(
    val sampleIndex: Int,
    val targetPositionMs: Long,
    val candidates: List<StrictPlaybackPictureReferenceFingerprint>,
) : Serializable {
    init {
        require(sampleIndex >= 0)
        require(targetPositionMs >= 0)
        // At least one candidate fingerprint is required.
        require(candidates.isNotEmpty())
    }
}
