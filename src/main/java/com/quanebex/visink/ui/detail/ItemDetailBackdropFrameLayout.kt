/*
 * Frame layout that draws its children as usual over the top 78% of its height and fades them to
 * transparent below that. onSizeChanged rebuilds the gradient mask and the fade line for each new
 * size, and dispatchDraw uses both. It draws the children twice: once clipped to the top band, and
 * once into an offscreen layer over the bottom band that the mask then thins out.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.FrameLayout

class ItemDetailBackdropFrameLayout
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : FrameLayout(context, attrs) {
        private val maskPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // DST_IN keeps the layer's pixels and scales them by the mask's alpha, so painting
                // the gradient erases content instead of tinting it.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }

        private var maskShader: Shader? = null
        private var fadeStart = 0f

        override fun onSizeChanged(
            w: Int,
            h: Int,
            oldw: Int,
            oldh: Int,
        ) {
            super.onSizeChanged(w, h, oldw, oldh)
            // A zero size clears the mask, so dispatchDraw falls back to a plain draw.
            if (w <= 0 || h <= 0) {
                maskShader = null
                fadeStart = 0f
                return
            }
            fadeStart = h * MASK_FADE_START
            // For h = 1000, fadeStart is 780. The mask is opaque down to y 780, reaches alpha 0x5A
            // at y 900 and is fully transparent at y 1000.
            maskShader =
                LinearGradient(
                    0f,
                    0f,
                    0f,
                    h.toFloat(),
                    intArrayOf(Color.BLACK, Color.BLACK, 0x5A000000, Color.TRANSPARENT),
                    floatArrayOf(0f, MASK_FADE_START, 0.9f, 1f),
                    Shader.TileMode.CLAMP,
                )
        }

        override fun dispatchDraw(canvas: Canvas) {
            val shader = maskShader
            // With no mask, or a fade line at or below the bottom edge, the children are drawn
            // once with no fading.
            if (shader == null || width <= 0 || height <= 0 || fadeStart >= height) {
                return super.dispatchDraw(canvas)
            }

            // Top part is drawn as is; the bottom part is drawn into a layer and faded out by the mask.
            val topLayer = canvas.save()
            canvas.clipRect(0f, 0f, width.toFloat(), fadeStart)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(topLayer)

            // The layer covers only the fade band, so the DST_IN rectangle below affects just the
            // pixels drawn into it and not the top band already on the canvas.
            val layer = canvas.saveLayer(0f, fadeStart, width.toFloat(), height.toFloat(), null)
            canvas.clipRect(0f, fadeStart, width.toFloat(), height.toFloat())
            super.dispatchDraw(canvas)
            maskPaint.shader = shader
            canvas.drawRect(0f, fadeStart, width.toFloat(), height.toFloat(), maskPaint)
            // The shader is detached again after the rectangle is drawn.
            maskPaint.shader = null
            canvas.restoreToCount(layer)
        }

        private companion object {
            const val MASK_FADE_START = 0.78f
        }
    }
