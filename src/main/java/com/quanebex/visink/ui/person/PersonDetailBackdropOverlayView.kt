/*
 * Draws two fixed dark scrims over its whole area: a top-left to bottom-right gradient, then a
 * top-to-bottom gradient painted over it. The shaders are rebuilt on every size change because
 * LinearGradient coordinates are absolute pixels, and they are dropped when either side is zero.
 */
package com.quanebex.visink.ui.person

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/** Constant actor-detail scrims: a diagonal gradient under a vertical one. */
internal class PersonDetailBackdropOverlayView : View {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var diagonalShader: LinearGradient? = null
    private var verticalShader: LinearGradient? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr,
    )

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // An empty view keeps no shaders, and onDraw also returns early at that size.
        if (width <= 0 || height <= 0) {
            diagonalShader = null
            verticalShader = null
            return
        }
        diagonalShader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            intArrayOf(
                Color.argb(112, 22, 24, 34),
                Color.argb(61, 22, 24, 34),
                Color.argb(102, 14, 16, 22),
            ),
            floatArrayOf(0f, 0.48f, 1f),
            Shader.TileMode.CLAMP,
        )
        verticalShader = LinearGradient(
            0f,
            0f,
            0f,
            height.toFloat(),
            intArrayOf(
                Color.argb(26, 14, 16, 22),
                Color.argb(46, 14, 16, 22),
                Color.argb(71, 14, 16, 22),
            ),
            floatArrayOf(0f, 0.70f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        paint.shader = diagonalShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = verticalShader
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Clearing the shader keeps the paint from holding a gradient between frames.
        paint.shader = null
    }
}
