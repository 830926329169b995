/*
 * Paints two full-size gradient layers over poster art: a vertical darkening from 40% of the
 * height down to the bottom, then a faint white radial glow near the top-left. Both shaders are
 * rebuilt in onSizeChanged from the new size and reused on every draw, so onDraw allocates
 * nothing. A zero or negative size leaves both shaders null, and nothing is drawn.
 */
package com.quanebex.visink.ui.card

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/** Poster scrim + highlight. */
class VisInkPortraitArtShadeView
  @JvmOverloads
  constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
  ) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shadeShader: Shader? = null
    private var highlightShader: Shader? = null

    init {
      isFocusable = false
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
      super.onSizeChanged(w, h, oldw, oldh)
      if (w <= 0 || h <= 0) {
        shadeShader = null
        highlightShader = null
        return
      }
      // For h = 500 the shade starts at y = 200 and reaches its darkest alpha of 184 at y = 500;
      // CLAMP keeps everything above y = 200 transparent.
      val shadeTop = h * 0.40f
      shadeShader = LinearGradient(
        0f,
        shadeTop,
        0f,
        h.toFloat(),
        Color.TRANSPARENT,
        Color.argb(184, 0, 0, 0),
        Shader.TileMode.CLAMP,
      )
      // The radius scales with width: w = 360 gives about 112 px, centred at (108, 0.18h). The 1
      // px floor keeps RadialGradient from getting a radius it would reject.
      val radius = (w * 0.31111112f).coerceAtLeast(1f)
      highlightShader = RadialGradient(
        w * 0.3f,
        h * 0.18f,
        radius,
        Color.argb(36, 255, 255, 255),
        Color.TRANSPARENT,
        Shader.TileMode.CLAMP,
      )
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      if (width <= 0 || height <= 0) return
      paint.shader = shadeShader
      canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
      paint.shader = highlightShader
      canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
      paint.shader = null
    }
  }
