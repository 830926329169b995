package com.quanebex.visink.ui

import kotlin.ranges.IntRange

internal val HOME_CARD_IMAGE_TRANSITION = HomeCacheStableCrossfadeFactory(durationMillis = 180)

internal val HOME_COLLAGE_IMAGE_TRANSITION = HomeCacheStableCrossfadeFactory(140)

/**
 * Returns the parts of newWindow outside oldWindow. Example: old 5..10 and new 3..12 give 3..4 and
 * 11..12.
 */
internal fun homeArtworkEnteringRanges(oldWindow: IntRange, newWindow: IntRange): List<IntRange> = buildList {
    val previousStart = minOf(newWindow.last, oldWindow.first - 1)
    if (newWindow.first <= previousStart) add(newWindow.first..previousStart)
    val nextStart = maxOf(newWindow.first, oldWindow.last + 1)
    if (nextStart <= newWindow.last) add(nextStart..newWindow.last)
}
