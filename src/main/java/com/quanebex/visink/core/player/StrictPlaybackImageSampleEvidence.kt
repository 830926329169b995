/*
 * Records the measurements of one sampled playback image, and construction rejects negative values
 * and out-of-range ratios.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackImageSampleEvidence(
    val sampleIndex: Int,
    val plannedPositionMs: Long,
    val capturedPositionMs: Long,
    val blackRatio: Double,
    val lumaStdDev: Double,
    val identityDistance: Double?,
) {
    init {
        require(sampleIndex >= 0)
        require(plannedPositionMs >= 0)
        require(capturedPositionMs >= 0)
        require(blackRatio in 0.0..1.0)
        require(lumaStdDev >= 0.0)
        // A null identityDistance passes, and only non-null values are checked against 0.0 to 1.0.
        require(identityDistance == null || identityDistance in 0.0..1.0)
    }
}
