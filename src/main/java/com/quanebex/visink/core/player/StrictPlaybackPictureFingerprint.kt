/*
 * Holds one frame's black ratio, luma spread and 192-digit hex difference hash, rejecting
 * out-of-range values on construction.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackPictureFingerprint(
    val blackRatio: Double,
    val lumaStdDev: Double,
    val dHash: String,
) {
    init {
        require(blackRatio in 0.0..1.0)
        require(lumaStdDev >= 0.0)
        require(StrictPlaybackPictureAnalyzer.isValidHash(dHash))
    }
}
