/*
 * Draws a rounded focus outline over a search card, and only while the view's drawable state
 * includes focused. drawableStateChanged records whether the ring should show and invalidates only
 * when that changes, and onDraw then strokes or skips. The stroke width and corner radius come
 * from dimensions, and the card's radius dimension is reused to match its corners.
 */
package com.quanebex.visink.ui.search

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.quanebex.visink.R

/** 焦点状态下绘制圆角描边的覆盖层；自身不可聚焦、不可点击，也不参与无障碍。 */
class SearchAllCardFocusRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val strokeWidth =
        resources.getDimension(R.dimen.search_all_card_focus_stroke)
    private val cornerRadius =
        resources.getDimension(R.dimen.search_all_card_radius)
    private val bounds = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.search_focus)
        style = Paint.Style.STROKE
        strokeWidth = this@SearchAllCardFocusRingView.strokeWidth
    }

    private var showRing = false

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isFocusable = false
        isClickable = false
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Scanning drawableState for state_focused avoids a redraw whenever the state changes
        // without affecting focus.
        val focused = drawableState.any { it == android.R.attr.state_focused }
        if (focused != showRing) {
            showRing = focused
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showRing) return
        val half = strokeWidth / 2f
        // The rect is inset by half the stroke so the whole line stays inside the view: a 4px
        // stroke on 200×300 gives 2,2 to 198,298.
        bounds.set(half, half, width - half, height - half)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
    }
}
