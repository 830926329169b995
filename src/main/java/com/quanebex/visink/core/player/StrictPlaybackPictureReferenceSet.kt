/*
 * Groups reference samples for one content key, or records why none exist; sample() looks one up
 * by index.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackPictureReferenceSet(
    val contentKey: String,
    val samples: List<StrictPlaybackPictureReferenceSample>,
    val unavailableReason: String? = null,
) : Serializable {
    init {
        require(contentKey.isNotBlank())
        // Either samples are present, or a non-blank reason explains why they are not.
        require(samples.isNotEmpty() || !unavailableReason.isNullOrBlank())
        // A reason may accompany only an empty sample list.
        require(samples.isEmpty() || unavailableReason == null)
        // Indices must be unique, so sample() finds at most one.
        require(samples.map { it.sampleIndex }.distinct().size == samples.size)
    }

    fun sample(sampleIndex: Int): StrictPlaybackPictureReferenceSample? {
        return samples.firstOrNull { it.sampleIndex == sampleIndex }
    }
}
