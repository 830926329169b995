/*
 * Overlays artwork with a darkening vertical gradient across its lower part and a faint white
 * radial highlight near the upper left. Both shaders are rebuilt on each size change and painted
 * as full-view rectangles. The view is neither focusable nor exposed to accessibility, so it
 * serves only as decoration.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/** Paints a bottom shade and a soft highlight over the artwork. */
class ItemDetailLandscapeArtShadeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shadeShader: Shader? = null
    private var highlightShader: Shader? = null

    init {
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // An empty size drops both shaders, and onDraw returns early in that case too.
        if (w <= 0 || h <= 0) {
            shadeShader = null
            highlightShader = null
            return
        }
        // Transparent at 40% of the height, fading to 184/255 black at the bottom; CLAMP keeps the
        // area above fully transparent.
        shadeShader = LinearGradient(
            0f,
            h * 0.40f,
            0f,
            h.toFloat(),
            Color.TRANSPARENT,
            Color.argb(184, 0, 0, 0),
            Shader.TileMode.CLAMP
        )
        // Centred 30% across and 18% down with a 50 dp radius; CLAMP keeps everything beyond the
        // radius transparent.
        highlightShader = RadialGradient(
            w * 0.30f,
            h * 0.18f,
            dp(50f),
            Color.argb(36, 255, 255, 255),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        paint.shader = shadeShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = highlightShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Cleared so the paint holds no shader between frames.
        paint.shader = null
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
