/*
 * Draws a bitmap clipped to a circle, with an optional ring stroke around it, sized from the short
 * edge of its bounds. onBoundsChange rebuilds the shader matrix so that contentRadius pixels of
 * the bitmap, measured from its center, fill the image circle. draw then only fills and strokes
 * concentric circles. Intrinsic size -1 lets the host view decide the bounds.
 */
package com.quanebex.visink.ui.avatar

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class BundledAvatarDrawable(
    private val bitmap: Bitmap,
    private val contentRadius: Float,
    private val strokeColor: Int,
    private val strokeWidthPx: Float,
    private val imageInsetPx: Float,
) : Drawable() {
    private val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    private val shaderMatrix = Matrix()
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
        shader = this@BundledAvatarDrawable.shader
        isFilterBitmap = true
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = strokeColor
        strokeWidth = strokeWidthPx
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updateShader(bounds)
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (bounds.isEmpty) return
        val plateRadius = plateRadius(bounds)
        val imageRadius = imageRadius(bounds)
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // The image circle sits imageInsetPx inside the ring, leaving a gap between picture and
        // stroke.
        canvas.drawCircle(cx, cy, imageRadius, imagePaint)
        if (strokeWidthPx > 0f) canvas.drawCircle(cx, cy, plateRadius, strokePaint)
    }

    private fun updateShader(bounds: Rect) {
        if (bounds.isEmpty || contentRadius <= 0f) return
        // For example, bounds of 100x80 with a 4px stroke give plateRadius 40-2=38. An
        // imageInsetPx of 3 gives imageRadius 35, and with contentRadius 50 the scale is
        // (35+1.25)/50=0.725. A contentRadius of zero or less skips the update and keeps the
        // previous matrix.
        val scale = (imageRadius(bounds) + RIM_CROP_PX) / contentRadius
        shaderMatrix.reset()
        shaderMatrix.setScale(scale, scale)
        // Translating after scaling puts the bitmap's scaled center on the bounds center.
        shaderMatrix.postTranslate(
            bounds.exactCenterX() - bitmap.width / 2f * scale,
            bounds.exactCenterY() - bitmap.height / 2f * scale,
        )
        shader.setLocalMatrix(shaderMatrix)
    }

    private fun plateRadius(bounds: Rect): Float {
        val shortEdge = minOf(bounds.width(), bounds.height()).toFloat()
        // A stroke is centered on its radius, so insetting by half its width keeps the ring inside
        // the bounds. With no stroke, a half-pixel inset leaves room for anti-aliasing.
        val strokeInset = if (strokeWidthPx > 0f) strokeWidthPx / 2f else 0.5f
        // The 1px floor keeps both radii positive for tiny bounds, so the scale never reaches
        // zero.
        return (shortEdge / 2f - strokeInset).coerceAtLeast(1f)
    }

    private fun imageRadius(bounds: Rect): Float =
        (plateRadius(bounds) - imageInsetPx.coerceAtLeast(0f)).coerceAtLeast(1f)

    override fun setAlpha(alpha: Int) {
        imagePaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Only the image is filtered, so the ring keeps its configured color.
        imagePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = -1

    override fun getIntrinsicHeight(): Int = -1

    private companion object {
        // Scales the bitmap slightly past the image circle so its outer edge is cropped away.
        const val RIM_CROP_PX = 1.25f
    }
}
