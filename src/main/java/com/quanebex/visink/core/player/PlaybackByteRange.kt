/*
 * Half-open byte range that can never be empty. For that reason intersection returns null instead
 * of an empty range, so [0,10) and [10,20) give null because the start and end meet at 10.
 */
package com.quanebex.visink.core.player

import kotlin.math.max
import kotlin.math.min

data class PlaybackByteRange(
    val startInclusive: Long,
    val endExclusive: Long,
) {
    init {
        require(startInclusive >= 0) { "Range start must be non-negative." }
        require(endExclusive > startInclusive) { "Range end must be greater than start." }
    }

    val length: Long
        get() = endExclusive - startInclusive

    fun intersection(other: PlaybackByteRange): PlaybackByteRange? {
        val start = max(startInclusive, other.startInclusive)
        val end = min(endExclusive, other.endExclusive)
        return if (start < end) PlaybackByteRange(start, end) else null
    }
}
