/*
 * Paints a linearly graded oval or rounded rectangle, optionally outlined by a stroke drawn over
 * the fill. onBoundsChange turns the bounds into an inset drawing rectangle and builds the
 * gradient shader for it, and draw reuses both, so bounds must be set before drawing. getOutline
 * follows the raw bounds, not the inset rectangle. Alpha and color filter changes go to both
 * paints.
 */
package com.quanebex.visink.ui.mine

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

import androidx.annotation.ColorInt

/**
 * 我的页插画底座：绘制阶段完成外圆角裁切与线性渐变。
 *
 * - 裁切与渐变永远与当前 [Rect] 一致
 * - 可选描边在绘制区域内侧
 */
class MineArtworkGradientDrawable(
    private val startColor: Int,
    private val endColor: Int,
    private val cornerRadius: Float = 0f,
    private val oval: Boolean = false,
    private val strokeWidth: Float = 0f,
    @ColorInt private val strokeColor: Int = Color.TRANSPARENT,
    /** 绘制区域相对 [getBounds] 的内缩量，用于为描边预留空间 */
    private val drawingInset: Float = 0f,
    /** true 时描边沿边界居中；false 时向内偏移半线宽（默认） */
    private val centeredStroke: Boolean = false,
) : Drawable() {

    /**
     * Dithering softens banding in the gradient fill.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The label is needed because Paint has its own strokeWidth, which a bare name inside
        // apply would refer to.
        this.strokeWidth = this@MineArtworkGradientDrawable.strokeWidth
        color = strokeColor
    }

    private val drawingBounds = RectF()
    private val strokeBounds = RectF()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        drawingBounds.set(bounds)
        // The inset is taken from every side, so 100px-wide bounds with an inset of 2 leave a
        // 96px-wide drawing area.
        drawingBounds.inset(drawingInset, drawingInset)
        val width = drawingBounds.width()
        // The gradient runs diagonally from 15% of the width at the top to 85% at the bottom. With
        // left 0 and width 100 it spans x 15 to 85, and CLAMP holds the end colors beyond that.
        fillPaint.shader = LinearGradient(
            drawingBounds.left + width * START_X,
            drawingBounds.top,
            drawingBounds.left + width * END_X,
            drawingBounds.bottom,
            startColor,
            endColor,
            Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        if (oval) {
            canvas.drawOval(drawingBounds, fillPaint)
        } else {
            canvas.drawRoundRect(drawingBounds, cornerRadius, cornerRadius, fillPaint)
        }
        // Color.alpha gives 0 to 255 and TRANSPARENT has alpha 0, so a fully transparent or
        // non-positive stroke is skipped.
        if (strokeWidth <= 0f || Color.alpha(strokeColor) == Color.TRANSPARENT) return

        strokeBounds.set(drawingBounds)
        // A stroke straddles its path, so a half-width inset keeps a 4px stroke wholly inside
        // drawingBounds by moving it 2px in.
        val inset = if (centeredStroke) 0f else strokeWidth / 2f
        strokeBounds.inset(inset, inset)
        if (oval) {
            canvas.drawOval(strokeBounds, strokePaint)
        } else {
            // Shrinking the radius by the same inset keeps the stroke's outer edge concentric with
            // the fill's corners. The radius is clamped at 0 when the inset exceeds it.
            val radius = (cornerRadius - inset).coerceAtLeast(0f)
            canvas.drawRoundRect(strokeBounds, radius, radius, strokePaint)
        }
    }

    /**
     * Uses the full bounds and ignores drawingInset, so shadows and clipping cover any inset
     * margin too.
     */
    override fun getOutline(outline: Outline) {
        if (oval) {
            outline.setOval(bounds)
        } else {
            outline.setRoundRect(bounds, cornerRadius)
        }
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in the Android framework")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val START_X = 0.15f
        const val END_X = 0.85f
    }
}
