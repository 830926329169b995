/*
 * Clamps a subtitle scale percent to 50–150 and turns it into a text size as a fraction of the
 * viewport height.
 */
package com.quanebex.visink.core.player

object PlaybackSubtitleScalePolicy {
    const val MIN_PERCENT = 50
    const val DEFAULT_PERCENT = 100
    const val MAX_PERCENT = 150

    private const val BASE_FRACTIONAL_TEXT_SIZE = 0.042f

    fun sanitize(percent: Int): Int = percent.coerceIn(MIN_PERCENT, MAX_PERCENT)

    fun fractionalTextSize(percent: Int): Float {
        // For 120%, 0.042 × 120 / 100 gives 0.0504 of the height; an input of 200 clamps to 150
        // and gives 0.063.
        return BASE_FRACTIONAL_TEXT_SIZE * sanitize(percent) / 100f
    }

    fun textSizePx(percent: Int, viewportHeightPx: Int): Float {
        return fractionalTextSize(percent) * viewportHeightPx.coerceAtLeast(0)
    }
}
