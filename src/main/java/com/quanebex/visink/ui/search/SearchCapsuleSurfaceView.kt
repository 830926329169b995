/*
 * Draws a search field shaped as a capsule, with corners of half its height. While focused, it
 * also draws one horizontal line a fixed inset below the top edge, spanning only the straight
 * stretch between the rounded ends. The base class's onDraw calls drawRasterCompensation last, so
 * this line sits above the fill and all three strokes.
 */
package com.quanebex.visink.ui.search

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

import com.quanebex.visink.R

class SearchCapsuleSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SearchLayeredSurfaceView(context, attrs, defStyleAttr) {

    private val rasterCompensationPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Half the height turns both ends into full semicircles; a capsule 48px tall gets radius 24.
     */
    override fun cornerRadius(bounds: RectF): Float = bounds.height() / 2f

    override fun drawRasterCompensation(
        canvas: Canvas,
        bounds: RectF,
        radius: Float,
        focused: Boolean
    ) {
        if (!focused) return
        rasterCompensationPaint.style = Paint.Style.STROKE
        rasterCompensationPaint.strokeWidth =
            resources.getDimension(R.dimen.search_runtime_input_raster_compensation_width)
        rasterCompensationPaint.color =
            context.getColor(R.color.search_focus_input_inner_raster_compensation)
        // The line starts at left + radius and ends at right - radius, so it never reaches into
        // the curved ends.
        val y = bounds.top + resources.getDimension(R.dimen.search_runtime_input_raster_compensation_inset)
        canvas.drawLine(
            bounds.left + radius,
            y,
            bounds.right - radius,
            y,
            rasterCompensationPaint
        )
    }
}
