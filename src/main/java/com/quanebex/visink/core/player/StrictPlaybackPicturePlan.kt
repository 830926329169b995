/*
 * Bundles the sample times and pass thresholds for a picture check, and construction throws
 * IllegalArgumentException on any out-of-range value.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackPicturePlan(
    val sampleSeconds: List<Double>,
    val maxIdentityDistance: Double,
    val maxBlackRatio: Double,
    val minLumaStdDev: Double,
    val maxCaptureLagSeconds: Double,
    val referenceStepSeconds: Double,
) : Serializable {
    init {
        require(sampleSeconds.isNotEmpty())
        require(sampleSeconds.all { it >= 0.0 })
        // Times must strictly increase, so repeats fail: [1.0, 1.0] is rejected, while [0.0, 2.5]
        // passes.
        require(sampleSeconds.zipWithNext().all { (left, right) -> right > left })
        require(maxIdentityDistance >= 0.0)
        require(maxBlackRatio in 0.0..1.0)
        require(minLumaStdDev >= 0.0)
        require(maxCaptureLagSeconds >= 0.0)
        require(referenceStepSeconds > 0.0)
    }
}
