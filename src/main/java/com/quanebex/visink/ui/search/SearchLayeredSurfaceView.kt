/*
 * Draws a layered, shadowed rounded-rect surface for the search field and redraws it whenever the
 * focus state changes. Each onDraw fills the shape with a drop shadow, then with an edge glow when
 * focused, then once more with no shadow. It then strokes an outer ring, a middle ring and an
 * inner ring, and finally calls the subclass hook. Subclasses provide the corner radius and may
 * shift the strokes vertically or draw extra marks on top.
 */
package com.quanebex.visink.ui.search

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.quanebex.visink.R

abstract class SearchLayeredSurfaceView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * One Paint and two RectFs are reused on every draw. Each step sets the style and color it
     * needs before drawing, so no step can depend on what the step before left behind.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val capsule = RectF()
    private val strokeBounds = RectF()
    /**
     * The shape is inset by bleed from every edge to leave room for shadows and outward strokes.
     * For example, a 100x48 view with bleed 4 gets the shape 4,4 to 96,44.
     */
    private val bleed = resources.getDimension(R.dimen.search_runtime_input_surface_bleed)

    init {
        // A software layer makes sure the setShadowLayer shadows on the round-rect fills are
        // rasterised. The surface is marked as unimportant for accessibility.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    protected abstract fun cornerRadius(bounds: RectF): Float

    protected open fun drawRasterCompensation(
        canvas: Canvas,
        bounds: RectF,
        radius: Float,
        focused: Boolean
    ) = Unit

    /**
     * This offset moves only the strokes, never the fills, and it defaults to zero.
     */
    protected open fun getStrokeRasterOffsetY(): Float = 0f

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Focus shows up in drawableState, so a state change has to invalidate the view for onDraw
        // to pick the focused or idle resources.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        capsule.set(bleed, bleed, width - bleed, height - bleed)
        val radius = cornerRadius(capsule)
        val focused = drawableState.contains(android.R.attr.state_focused)

        // The style is reset to FILL here because the previous onDraw left the paint set to
        // STROKE.
        paint.style = Paint.Style.FILL
        paint.color = context.getColor(R.color.search_bg_2)
        paint.setShadowLayer(
            resources.getDimension(
                if (focused) R.dimen.search_runtime_focus_drop_radius
                else R.dimen.search_runtime_idle_drop_radius
            ),
            0f,
            resources.getDimension(
                if (focused) R.dimen.search_runtime_focus_drop_y
                else R.dimen.search_runtime_idle_drop_y
            ),
            context.getColor(
                if (focused) R.color.search_focus_drop_shadow
                else R.color.search_idle_drop_shadow
            )
        )
        canvas.drawRoundRect(capsule, radius, radius, paint)

        if (focused) {
            paint.setShadowLayer(
                resources.getDimension(R.dimen.search_runtime_focus_edge_radius),
                0f,
                resources.getDimension(R.dimen.search_runtime_focus_edge_y),
                context.getColor(R.color.search_focus_edge_glow)
            )
            canvas.drawRoundRect(capsule, radius, radius, paint)
        }

        // The last fill has no shadow, so it repaints the body cleanly over the shadowed passes.
        // Clearing the shadow here also keeps it off the strokes that follow.
        paint.clearShadowLayer()
        canvas.drawRoundRect(capsule, radius, radius, paint)

        // The outer and middle rings are centred on an outline pushed outward by their expansion.
        drawStroke(
            canvas = canvas,
            base = capsule,
            radius = radius,
            expansion = resources.getDimension(R.dimen.search_runtime_outer_stroke_expansion),
            width = resources.getDimension(R.dimen.search_runtime_outer_stroke_width),
            color = context.getColor(
                if (focused) R.color.search_focus_outer_stroke
                else R.color.search_idle_outer_stroke
            )
        )
        drawStroke(
            canvas = canvas,
            base = capsule,
            radius = radius,
            expansion = resources.getDimension(R.dimen.search_runtime_middle_stroke_expansion),
            width = resources.getDimension(
                if (focused) R.dimen.search_runtime_focus_middle_stroke_width
                else R.dimen.search_runtime_idle_middle_stroke_width
            ),
            color = context.getColor(
                if (focused) R.color.search_focus_middle_stroke
                else R.color.search_idle_middle_stroke
            )
        )
        // The inner ring lies entirely inside the shape.
        drawStrokeInside(
            canvas = canvas,
            base = capsule,
            radius = radius,
            width = resources.getDimension(
                if (focused) R.dimen.search_runtime_focus_inner_stroke_width
                else R.dimen.search_runtime_idle_inner_stroke_width
            ),
            color = context.getColor(
                if (focused) R.color.search_focus_inner_stroke
                else R.color.search_idle_inner_stroke
            )
        )
        drawRasterCompensation(canvas, capsule, radius, focused)
    }

    private fun drawStroke(
        canvas: Canvas,
        base: RectF,
        radius: Float,
        expansion: Float,
        width: Float,
        color: Int
    ) {
        strokeBounds.set(base)
        strokeBounds.offset(0f, getStrokeRasterOffsetY())
        // A negative inset grows the rect, and the radius grows by the same amount so the curves
        // stay concentric. With radius 24 and expansion 1, the rect widens by 1 on each side and
        // the radius becomes 25.
        strokeBounds.inset(-expansion, -expansion)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = color
        canvas.drawRoundRect(strokeBounds, radius + expansion, radius + expansion, paint)
    }

    private fun drawStrokeInside(
        canvas: Canvas,
        base: RectF,
        radius: Float,
        width: Float,
        color: Int
    ) {
        strokeBounds.set(base)
        strokeBounds.offset(0f, getStrokeRasterOffsetY())
        // A stroke is centred on its path, so insetting by half the width keeps it fully inside.
        // With width 2 and radius 24, the inset is 1 and the radius 23, and the radius never drops
        // below zero.
        strokeBounds.inset(width / 2f, width / 2f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = color
        val r = (radius - width / 2f).coerceAtLeast(0f)
        canvas.drawRoundRect(strokeBounds, r, r, paint)
    }
}
