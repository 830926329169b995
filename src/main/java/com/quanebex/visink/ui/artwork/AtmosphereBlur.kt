/*
 * Maps view sizes and blur radii onto a quarter-size buffer.
 */
package com.quanebex.visink.ui.artwork

object AtmosphereBlur {
    const val BUFFER_DIVISOR: Int = 4

    fun bufferRadiusPx(viewRadiusPx: Float): Int {
        if (viewRadiusPx <= 0f) return 0
        // Rounds to nearest, minimum 1: radius 10 gives 3.
        return (viewRadiusPx / BUFFER_DIVISOR + 0.5f).toInt().coerceAtLeast(1)
    }

    fun bufferPx(viewPx: Int): Int = (viewPx / BUFFER_DIVISOR).coerceAtLeast(1)
}
