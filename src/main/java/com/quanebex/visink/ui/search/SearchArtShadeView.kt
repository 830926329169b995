/*
 * Paints two layers across the whole view: a fade toward a bottom shade color, then a radial
 * highlight near the top left. Both shaders are rebuilt in onSizeChanged from the current size,
 * and onDraw fills the full rect once with each, in that order.
 */
package com.quanebex.visink.ui.search

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.quanebex.visink.R

/** Search 背景上的底部渐暗与左上径向高光。 */
class SearchArtShadeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var linearShade: Shader? = null
    private var radialHighlight: Shader? = null
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero or negative size keeps the previous shaders unchanged.
        if (w <= 0 || h <= 0) return
        // For h = 1000, the fade runs from transparent at y = 400 to the bottom color at y = 1000,
        // and CLAMP keeps everything above 400 transparent.
        linearShade = LinearGradient(
            0f,
            h.toFloat() * LINEAR_START_Y,
            0f,
            h.toFloat(),
            Color.TRANSPARENT,
            context.getColor(R.color.search_art_shade_bottom),
            Shader.TileMode.CLAMP,
        )
        // The centre sits at 30% of the width and 18% of the height, and the radius is 60dp in
        // pixels, 120px at density 2.
        radialHighlight = RadialGradient(
            w * RADIAL_CENTER_X,
            h * RADIAL_CENTER_Y,
            RADIAL_RADIUS_DP * resources.displayMetrics.density,
            context.getColor(R.color.search_art_shade_highlight),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.shader = linearShade
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = radialHighlight
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // The shader is cleared after drawing, so the paint holds none between frames.
        paint.shader = null
    }

    private companion object {
        const val LINEAR_START_Y = 0.40f
        const val RADIAL_CENTER_X = 0.30f
        const val RADIAL_CENTER_Y = 0.18f
        const val RADIAL_RADIUS_DP = 60f
    }
}
