package com.quanebex.visink.ui.detail

/** Keeps a focused detail control inside the visible slice of its scroll panel. */
const val ITEM_DETAIL_VIEWPORT_SLOP_PX: Int = 2

internal fun itemDetailViewportScrollDy(
    rowTop: Int,
    rowBottom: Int,
    viewportTop: Int,
    viewportBottom: Int,
    slop: Int = ITEM_DETAIL_VIEWPORT_SLOP_PX
): Int = itemDetailAxisScrollDelta(rowTop, rowBottom, viewportTop, viewportBottom, slop)

/** Horizontal equivalent of [itemDetailViewportScrollDy]. */
internal fun itemDetailStripHorizontalScrollDx(
    childLeft: Int,
    childRight: Int,
    viewportLeft: Int,
    viewportRight: Int,
    slop: Int = ITEM_DETAIL_VIEWPORT_SLOP_PX
): Int = itemDetailAxisScrollDelta(childLeft, childRight, viewportLeft, viewportRight, slop)

private fun itemDetailAxisScrollDelta(
    start: Int,
    end: Int,
    viewportStart: Int,
    viewportEnd: Int,
    slop: Int
): Int {
    val childSize = end - start
    val viewportSize = viewportEnd - viewportStart
    // An empty or inverted viewport never scrolls.
    if (viewportSize <= 0) return 0
    val overflowNegative = start < viewportStart
    val overflowPositive = end > viewportEnd
    // A fitting child that sticks out at the start yields a negative delta. For example, a row at
    // 90..140 in viewport 100..300 gives -10.
    val dy = when {
        // A child at least as large as the viewport can never fit; align its start edge.
        childSize >= viewportSize -> start - viewportStart
        overflowNegative -> start - viewportStart
        overflowPositive -> end - viewportEnd
        else -> 0
    }
    // Deltas of up to slop pixels, 2 by default, are treated as already visible.
    return if (kotlin.math.abs(dy) <= slop) 0 else dy
}
