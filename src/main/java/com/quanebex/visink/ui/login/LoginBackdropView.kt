/*
 * Fills the view with a fixed four-stop diagonal gradient laid out on a 1920x1080 design canvas.
 * The canvas is scaled so the design canvas covers the whole view.
 */
package com.quanebex.visink.ui.login

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class LoginBackdropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

    override fun onDraw(canvas: Canvas) {
        // A view that is not yet measured, or has zero size, would scale the canvas to nothing, so
        // drawing is skipped.
        if (width <= 0 || height <= 0) {
            return
        }
        canvas.save()
        // Int divided by Float gives Float. For example, a 960x540 view scales by 0.5 on each
        // axis, so the 1920x1080 rectangle fills it exactly. Other aspect ratios stretch unevenly.
        canvas.scale(width / DESIGN_WIDTH, height / DESIGN_HEIGHT)
        drawBase(canvas)
        canvas.restore()
        // Drops the gradient so the shared paint does not keep it between frames.
        paint.shader = null
    }

    private fun drawBase(canvas: Canvas) {
        // A new gradient is built on every draw. It runs from (249.6, 0) to (1670.4, 1080) in
        // design units, and CLAMP holds the end colours beyond that line.
        paint.shader = LinearGradient(
            249.59999f,
            0f,
            1670.4f,
            DESIGN_HEIGHT,
            intArrayOf(
                Color.rgb(0x2D, 0x3F, 0x55),
                Color.rgb(0x22, 0x30, 0x49),
                Color.rgb(0x16, 0x1F, 0x30),
                Color.rgb(0x0F, 0x14, 0x20),
            ),
            floatArrayOf(0f, 0.35f, 0.70f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, DESIGN_WIDTH, DESIGN_HEIGHT, paint)
    }

    private companion object {
        const val DESIGN_WIDTH = 1920f
        const val DESIGN_HEIGHT = 1080f
    }
}
