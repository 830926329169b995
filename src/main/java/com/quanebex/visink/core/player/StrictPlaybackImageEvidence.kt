/*
 * Records counts gathered from sampled images, and the constructor rejects negative counts.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackImageEvidence(
    val capturedSamples: Int,
    val nonBlackSamples: Int,
    val identityMatches: Int,
    val corruptSamples: Int,
    val unexpectedFrozenPairs: Int,
    val unavailableReasons: List<String> = emptyList(),
    val samples: List<StrictPlaybackImageSampleEvidence> = emptyList(),
) {
    init {
        require(capturedSamples >= 0)
        require(nonBlackSamples >= 0)
        require(identityMatches >= 0)
        require(corruptSamples >= 0)
        require(unexpectedFrozenPairs >= 0)
        // An empty list passes; any blank entry fails.
        require(unavailableReasons.all { it.isNotBlank() })
        // Each sampleIndex must be unique, so two samples both indexed 3 throw
        // IllegalArgumentException.
        require(samples.map { it.sampleIndex }.distinct().size == samples.size)
    }
}
