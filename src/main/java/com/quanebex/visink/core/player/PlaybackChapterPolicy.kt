/*
 * Turns chapter start times into sorted, distinct fractions of the duration, so 30000 of 120000
 * gives 0.25. Starts at or below zero, or at or after the end, are dropped.
 */
package com.quanebex.visink.core.player

object PlaybackChapterPolicy {
    fun markerFractions(startPositionsMs: List<Long>, durationMs: Long): List<Float> {
        // A non-positive duration returns an empty list before any division.
        if (durationMs <= 0L) return emptyList()
        return startPositionsMs
            .asSequence()
            .filter { it > 0L && it < durationMs }
            .distinct()
            .sorted()
            .map { it.toFloat() / durationMs }
            .toList()
    }
}
