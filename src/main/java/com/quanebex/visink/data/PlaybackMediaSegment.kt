/*
 * Holds a segment's kind and tick range, exposing both ends in milliseconds.
 */
package com.quanebex.visink.data

data class PlaybackMediaSegment(
    val kind: PlaybackMediaSegmentKind,
    val startTicks: Long,
    val endTicks: Long,
) {
    /**
     * Divides by 10,000 ticks per ms (50,000,000 → 5,000), clamping negatives to zero.
     */
    val startMs: Long
        get() = (startTicks / 10_000L).coerceAtLeast(0L)

    val endMs: Long
        get() = (endTicks / 10_000L).coerceAtLeast(0L)
}
