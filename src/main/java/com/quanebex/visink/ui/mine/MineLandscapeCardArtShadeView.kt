package com.quanebex.visink.ui.mine

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Static depth layer drawn over the card artwork.
 *
 * Two cheap passes, built once per size ([onSizeChanged]) — no
 * animation, no per-frame recompute:
 *   - a linear bottom shade (transparent → ~40 % black),
 *   - a small top-third radial highlight.
 */
class MineLandscapeCardArtShadeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shadeShader: Shader? = null
    private var highlightShader: Shader? = null

    init {
        // Purely a drawn overlay, so it takes no focus and is hidden from accessibility services.
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size clears both shaders. onDraw returns early in that case, so a null shader
        // never fills the rect with the paint's plain colour.
        if (w <= 0 || h <= 0) {
            shadeShader = null
            highlightShader = null
            return
        }
        // Bottom shade: vertical fade from 30 % of the height, reaching
        // ~40 % black at the very bottom.
        shadeShader = LinearGradient(
            w * 0.5f,
            h * 0.30f,
            w * 0.5f,
            h.toFloat(),
            Color.TRANSPARENT,
            Color.argb(102, 0, 0, 0), // ~0.40
            Shader.TileMode.CLAMP,
        )
        // Soft top highlight: a faint radial bloom in the top third.
        highlightShader = RadialGradient(
            w * 0.30f,
            h * 0.18f,
            w * 0.30120483f,
            Color.argb(36, 255, 255, 255), // ~0.14
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // The shade is painted first and the highlight over it. Both cover the full rect; CLAMP
        // keeps everything above 30 % of the height and outside the highlight radius transparent.
        paint.shader = shadeShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = highlightShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Leave the paint shader clean for the next draw.
        paint.shader = null
    }
}
