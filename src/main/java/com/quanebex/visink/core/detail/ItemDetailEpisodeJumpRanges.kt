/*
 * Splits a long episode list into labeled jump ranges, closing a range when a size cap is reached
 * or when episode numbers stop being consecutive.
 */
package com.quanebex.visink.core.detail

import kotlin.math.ceil
import kotlin.math.max

object ItemDetailEpisodeJumpRanges {
    const val VISIBILITY_THRESHOLD = 20

    fun make(episodes: List<ItemDetailEpisode>): List<ItemDetailEpisodeJumpRange> {
        // Lists of 20 or fewer episodes get no ranges.
        if (episodes.size <= VISIBILITY_THRESHOLD) return emptyList()

        // The cap grows with list size: 25 episodes give 10, and 150 give 15.
        val chunkSize = max(10, ceil(episodes.size / 10.0).toInt())
        val ranges = mutableListOf<ItemDetailEpisodeJumpRange>()
        var rangeStart = 0

        // Each step decides whether the range ending at index - 1 is closed.
        for (index in 1..episodes.size) {
            val isLast = index == episodes.size
            val isChunkBoundary = index - rangeStart >= chunkSize
            // A gap or reordering, such as 4 followed by 7, closes the range at 4.
            val isSegmentBoundary = !isLast && episodeNumber(episodes[index], index) !=
                episodeNumber(episodes[index - 1], index - 1) + 1

            if (isLast || isChunkBoundary || isSegmentBoundary) {
                val endIndex = index - 1
                ranges += ItemDetailEpisodeJumpRange(
                    startIndex = rangeStart,
                    endIndex = endIndex,
                    firstEpisodeNumber = episodeNumber(episodes[rangeStart], rangeStart),
                    lastEpisodeNumber = episodeNumber(episodes[endIndex], endIndex),
                )
                rangeStart = index
            }
        }

        return ranges
    }

    private fun episodeNumber(episode: ItemDetailEpisode, fallbackIndex: Int): Int {
        // Zero or negative indices fall back to the one-based list position.
        return episode.episodeIndex.takeIf { it > 0 } ?: (fallbackIndex + 1)
    }
}
