package com.quanebex.visink.ui.typography

/**
 * Finds the largest text size between the minimum and the maximum for which
 * [fits] holds. If even the minimum does not fit, the minimum is returned.
 */
object AdaptiveTextSizing {
    fun largestSize(
        maximumSize: Float,
        minimumSize: Float,
        fits: (Float) -> Boolean,
    ): Float {
        // A negative maximum becomes 0, and a minimum above the maximum collapses onto it.
        val ceiling = maximumSize.coerceAtLeast(0f)
        val floor = minimumSize.coerceIn(0f, ceiling)
        if (fits(ceiling) || ceiling <= floor) return ceiling
        // If even the minimum overflows, the minimum is returned anyway.
        if (!fits(floor)) return floor

        // Binary search between a fitting lower and a non-fitting upper size.
        var lower = floor
        var upper = ceiling
        // Invariant: lower always fits and upper never does, so returning lower yields a fitting
        // size.
        repeat(MAX_BINARY_STEPS) {
            val midpoint = (lower + upper) / 2f
            if (fits(midpoint)) lower = midpoint else upper = midpoint
        }
        return lower
    }
}
