/*
 * A LinearLayout that draws its own rounded panel, and the panel's outline also clips its
 * children. Behind the children it fills a frost layer and then a tint layer through a cached
 * rounded-rect path. After the children, it strokes a border about one density-independent pixel
 * wide over them. The path is rebuilt only when the integer size changes.
 */
package com.quanebex.visink.ui.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import com.quanebex.visink.R

class PlayerGlassPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val cornerRadius = resources.getDimension(R.dimen.player_panel_corner)

    private val frostColor = context.getColor(R.color.player_panel_frost)
    private val tintColor = context.getColor(R.color.player_panel_bg)
    private val strokeColor = context.getColor(R.color.player_panel_stroke)

    private val clipPath = Path()
    private val clipRect = RectF()

    /**
     * Both start at zero, so the first draw at a positive size always builds the path.
     */
    private var cachedPathWidth = 0
    private var cachedPathHeight = 0

    /**
     * Only invalidates, which triggers a redraw through dispatchDraw.
     */
    fun scheduleRefresh() {
        invalidate()
    }

    private val frostPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = frostColor }
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tintColor }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = strokeColor
        // One density-independent pixel, for example 3px at density 3.
        strokeWidth = resources.displayMetrics.density
    }

    init {
        setWillNotDraw(false)
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // The outline provider below supplies the same rounded rect, so child views are clipped to
        // the panel's corners as well.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // At zero size there is no panel to paint, so only the children are drawn.
        if (w <= 0f || h <= 0f) {
            super.dispatchDraw(canvas)
            return
        }

        val wi = w.toInt()
        val hi = h.toInt()
        if (wi != cachedPathWidth || hi != cachedPathHeight) {
            cachedPathWidth = wi
            cachedPathHeight = hi
            clipRect.set(0f, 0f, w, h)
            clipPath.reset()
            clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }

        // The save and restore limit the path clip to the two fills, so the children and the
        // stroke are drawn after it is lifted.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        canvas.drawRect(clipRect, frostPaint)
        canvas.drawRect(clipRect, tintPaint)
        canvas.restoreToCount(save)

        super.dispatchDraw(canvas)

        // The inset is half the stroke width, so the centred stroke lies inside the bounds. For
        // example, a 2px stroke is inset 1px and covers 0 to 2px.
        val half = strokePaint.strokeWidth / 2f
        canvas.drawRoundRect(half, half, w - half, h - half, cornerRadius, cornerRadius, strokePaint)
    }
}
