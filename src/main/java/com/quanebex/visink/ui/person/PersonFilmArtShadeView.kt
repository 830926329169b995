/*
 * Draws a shading overlay over film art: a vertical darkening gradient with a faint white radial
 * highlight painted on top. Both shaders are built in onSizeChanged from the view size and reused
 * on every draw.
 */
package com.quanebex.visink.ui.person

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class PersonFilmArtShadeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shadeShader: Shader? = null
    private var highlightShader: Shader? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size drops both shaders, and onDraw also returns early in that case.
        if (w <= 0 || h <= 0) {
            shadeShader = null
            highlightShader = null
            return
        }
        // The top 40% stays clear, then the overlay fades to black at alpha 184 at the bottom; for
        // h=500, darkening starts at y=200.
        shadeShader = LinearGradient(
            0f,
            0f,
            0f,
            h.toFloat(),
            intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(184, 0, 0, 0)),
            floatArrayOf(0f, .4f, 1f),
            Shader.TileMode.CLAMP,
        )
        // For w=360 and h=500, the center is (108, 90) and the radius is 112, fading to
        // transparent at the edge.
        highlightShader = RadialGradient(
            w * .30f,
            h * .18f,
            w * .31111112f,
            intArrayOf(Color.argb(36, 255, 255, 255), Color.TRANSPARENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        paint.shader = shadeShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // The same paint draws a second full-size rect, so the highlight layers over the shade.
        paint.shader = highlightShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Clearing the shader leaves the paint without a shader between draws.
        paint.shader = null
    }
}
