/*
 * Paints a full-size diagonal four-stop gradient whose colors depend on AppSkinRuntime.current.
 * While attached it is registered with AppSkinRuntime, so a skin change invalidates it. onDraw
 * then sees that renderedSkin differs from the current skin and rebuilds the shader before
 * drawing. A size change also rebuilds the shader, because the gradient's endpoints scale with the
 * view's size.
 */
package com.quanebex.visink.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.quanebex.visink.core.settings.AppSkin

/** 四级蓝灰渐变页面背景，换肤时无需 recreate。 */
class ClassicPageBackdropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    /**
     * Stays null until a shader has been built, so the first onDraw always tries to build one.
     */
    private var renderedSkin: AppSkin? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppSkinRuntime.register(this)
    }

    override fun onDetachedFromWindow() {
        AppSkinRuntime.unregister(this)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader(w, h)
    }

    private fun updateShader(width: Int, height: Int) {
        // With a zero size no shader is built and renderedSkin is left unchanged, so the next
        // onDraw tries again.
        if (width <= 0 || height <= 0) return
        val skin = AppSkinRuntime.current
        val colors = when (skin) {
            AppSkin.Classic -> intArrayOf(
                Color.rgb(45, 63, 85),
                Color.rgb(34, 48, 73),
                Color.rgb(22, 31, 48),
                Color.rgb(15, 20, 32)
            )
            AppSkin.InkDark -> intArrayOf(
                Color.rgb(48, 68, 91),
                Color.rgb(30, 48, 70),
                Color.rgb(20, 34, 52),
                Color.rgb(8, 15, 25)
            )
        }
        // The gradient runs from 13% along the top edge to 87% along the bottom edge, e.g.
        // 1000×600 → (130,0) to (870,600). CLAMP extends the end colors past both endpoints.
        paint.shader = LinearGradient(
            width * 0.13f,
            0f,
            width * 0.87f,
            height.toFloat(),
            colors,
            floatArrayOf(0f, 0.35f, 0.7f, 1f),
            Shader.TileMode.CLAMP
        )
        renderedSkin = skin
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (renderedSkin != AppSkinRuntime.current) {
            updateShader(width, height)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    /**
     * The view reports itself opaque because drawRect fills its whole bounds.
     */
    override fun isOpaque(): Boolean = true
}
