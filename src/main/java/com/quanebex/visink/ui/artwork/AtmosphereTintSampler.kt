package com.quanebex.visink.ui.artwork

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

/** Derives the atmosphere tint colour from loaded artwork. */
object AtmosphereTintSampler {
    private const val SAMPLE_SIZE = 16
    private const val MAX_LIGHTNESS = 0.42f
    private val FALLBACK = Color.rgb(14, 16, 22)

    /**
     * Averages a 16×16 rendering of [drawable], weighting saturated pixels more so the tint follows
     * the artwork's colour rather than its greys, then caps the lightness so text over the tint
     * stays readable. Fully transparent artwork gives the default ink.
     */
    fun themeColor(drawable: Drawable): Int {
        val bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888)
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
        drawable.draw(Canvas(bitmap))
        drawable.bounds = oldBounds
        val pixels = IntArray(SAMPLE_SIZE * SAMPLE_SIZE)
        bitmap.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
        bitmap.recycle()
        var r = 0f
        var g = 0f
        var b = 0f
        var total = 0f
        val hsl = FloatArray(3)
        for (p in pixels) {
            val alpha = Color.alpha(p) / 255f
            if (alpha == 0f) continue
            ColorUtils.colorToHSL(p, hsl)
            val weight = alpha * (0.25f + hsl[1])
            r += Color.red(p) * weight
            g += Color.green(p) * weight
            b += Color.blue(p) * weight
            total += weight
        }
        if (total <= 0f) return FALLBACK
        val average = Color.rgb((r / total).toInt(), (g / total).toInt(), (b / total).toInt())
        ColorUtils.colorToHSL(average, hsl)
        hsl[2] = hsl[2].coerceAtMost(MAX_LIGHTNESS)
        return ColorUtils.HSLToColor(hsl)
    }
}
