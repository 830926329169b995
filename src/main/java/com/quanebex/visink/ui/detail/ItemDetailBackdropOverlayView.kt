/*
 * View that only paints a dark scrim across its whole area, darkest on the left and clearing
 * toward the right along a slightly tilted axis. onSizeChanged rebuilds the gradient for each
 * size, and onDraw fills the view's rectangle with it.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class ItemDetailBackdropOverlayView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : View(context, attrs) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var protectionShader: Shader? = null

        init {
            // The view is kept out of focus and accessibility traversal because it only draws
            // shading.
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onSizeChanged(
            w: Int,
            h: Int,
            oldw: Int,
            oldh: Int,
        ) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (w <= 0 || h <= 0) {
                protectionShader = null
                return
            }
            // The axis runs from (0, 0.55h) to (w, 0.45h). Alpha falls from 148 at the left end
            // through 87 at 40% of the axis to 0 at the right end. CLAMP holds the end colours
            // past either end of the axis.
            protectionShader =
                LinearGradient(
                    0f,
                    h * 0.55f,
                    w.toFloat(),
                    h * 0.45f,
                    intArrayOf(
                        Color.argb(148, 0, 0, 0),
                        Color.argb(128, 0, 0, 0),
                        Color.argb(87, 0, 0, 0),
                        Color.argb(33, 0, 0, 0),
                        Color.argb(10, 0, 0, 0),
                        Color.TRANSPARENT,
                    ),
                    floatArrayOf(0f, 0.22f, 0.4f, 0.56f, 0.68f, 1f),
                    Shader.TileMode.CLAMP,
                )
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (width <= 0 || height <= 0) return
            paint.shader = protectionShader
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }
