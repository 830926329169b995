package com.quanebex.visink.ui.person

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

/** Portrait placeholder: a rounded dark gradient with a head-and-shoulders silhouette. */
class PersonDetailPortraitFallbackDrawable : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val figurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(46, 255, 255, 255) }
    private val rect = RectF()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rect.set(bounds)
        fillPaint.shader = LinearGradient(
            rect.left, rect.top, rect.right, rect.bottom,
            Color.rgb(55, 62, 78), Color.rgb(24, 27, 36), Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        if (rect.isEmpty) return
        val corner = rect.width() * 0.08f
        canvas.drawRoundRect(rect, corner, corner, fillPaint)
        val cx = rect.centerX()
        val w = rect.width()
        canvas.drawCircle(cx, rect.top + rect.height() * 0.38f, w * 0.18f, figurePaint)
        canvas.drawOval(cx - w * 0.34f, rect.top + rect.height() * 0.62f, cx + w * 0.34f, rect.bottom, figurePaint)
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        figurePaint.alpha = alpha * 46 / 255
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        figurePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in the Android framework")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
