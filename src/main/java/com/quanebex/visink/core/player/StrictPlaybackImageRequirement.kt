/*
 * Holds serializable thresholds for checking sampled playback images, and construction throws
 * IllegalArgumentException on impossible values.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackImageRequirement(
    val requiredSamples: Int = 6,
    val minNonBlackSamples: Int = requiredSamples,
    val minIdentityMatches: Int = 5,
    val maxCorruptSamples: Int = 0,
    val maxUnexpectedFrozenPairs: Int = 0,
) : Serializable {
    init {
        require(requiredSamples > 0)
        // minNonBlackSamples defaults to requiredSamples, so requiredSamples = 4 alone also
        // requires 4 non-black samples.
        require(minNonBlackSamples in 0..requiredSamples)
        require(minIdentityMatches in 0..requiredSamples)
        require(maxCorruptSamples >= 0)
        require(maxUnexpectedFrozenPairs >= 0)
    }
}
