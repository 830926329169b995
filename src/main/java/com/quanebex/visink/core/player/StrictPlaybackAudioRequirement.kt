/*
 * Serializable thresholds for an expected audio track, with default limits on lost buffers given
 * both as a ratio and as an absolute count.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackAudioRequirement(
    val expectedTrackId: String,
    val expectedChannels: Int,
    val expectedSampleRateHz: Int,
    val requireNonSilentOutput: Boolean = true,
    val maxLostBufferRatio: Double = 0.005,
    val maxLostBufferAbsolute: Long = 2L,
) : Serializable {
    /**
     * Each require throws IllegalArgumentException, so a requirement with a blank track id,
     * non-positive channels or sample rate, or negative limits can never be constructed.
     */
    init {
        require(expectedTrackId.isNotBlank())
        require(expectedChannels > 0)
        require(expectedSampleRateHz > 0)
        require(maxLostBufferRatio >= 0.0)
        require(maxLostBufferAbsolute >= 0L)
    }
}
