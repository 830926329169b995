/*
 * Holds the thresholds for one strict playback check and validates them when built, so an
 * inconsistent configuration throws IllegalArgumentException instead of being stored; audio and
 * subtitle requirements default to null.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackExpectation(
    val expectedBackend: String = "media3",
    val minWatchMs: Long = 60_000,
    val minClockRatio: Double = 0.9,
    val maxClockRatio: Double = 1.1,
    val maxStallMs: Long = 4_000,
    val sourceFramesPerSecond: Double,
    val minDecodedFrameRatio: Double = 0.8,
    val minDisplayedFrameRatio: Double = 0.8,
    val maxDroppedFrameRatio: Double = 0.01,
    val maxDroppedFrameAbsolute: Long = 3,
    val image: StrictPlaybackImageRequirement = StrictPlaybackImageRequirement(),
    val audio: StrictPlaybackAudioRequirement? = null,
    val subtitle: StrictPlaybackSubtitleRequirement? = null,
    val manualBoundaries: List<String> = emptyList(),
) : Serializable {
    init {
        require(expectedBackend.isNotBlank())
        require(minWatchMs > 0)
        // Min must be positive and max at least min, so an equal pair such as 1.0 and 1.0 is
        // accepted.
        require(minClockRatio > 0.0 && maxClockRatio >= minClockRatio)
        require(maxStallMs >= 0)
        require(sourceFramesPerSecond > 0.0)
        // The range is inclusive, so both 0.0 and 1.0 pass.
        require(minDecodedFrameRatio in 0.0..1.0)
        require(minDisplayedFrameRatio in 0.0..1.0)
        // Unlike the two minimum ratios above, this one has no upper bound.
        require(maxDroppedFrameRatio >= 0.0)
        require(maxDroppedFrameAbsolute >= 0)
    }
}
