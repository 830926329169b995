package com.quanebex.visink.ui.artwork

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Stand-in artwork drawn while a poster is missing or loading: a rounded diagonal gradient whose
 * colours come from a stable key, so the same item always gets the same fallback. [itemTypeKey],
 * when given, picks the colours instead of [stableKey].
 */
class VisInkArtworkFallbackDrawable(
    stableKey: String,
    private val cornerRadius: Float,
    itemTypeKey: String? = null,
) : Drawable() {
    private val colors: IntArray
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val rect = RectF()

    init {
        val hash = (itemTypeKey ?: stableKey).hashCode()
        val hue = ((hash ushr 8) % 360).toFloat()
        colors = intArrayOf(
            Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.34f)),
            Color.HSVToColor(floatArrayOf((hue + 38f) % 360f, 0.48f, 0.16f)),
        )
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rect.set(bounds)
        paint.shader = LinearGradient(
            rect.left, rect.top, rect.right, rect.bottom,
            colors, null, Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        if (rect.isEmpty) return
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
