/*
 * Draws biography text shifted 1dp right and 1.5dp down while the interface scale is at most 1,
 * and adds height so the downward shift is not clipped; at larger scales it behaves like a plain
 * text view.
 */
package com.quanebex.visink.ui.person

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.quanebex.visink.ui.typography.AppTypography
import kotlin.math.ceil

/** Keeps the fixed-width biography block, but shifts its glyphs inside that block. */
internal class PersonDetailBiographyTextView : AppCompatTextView {
    private val contentOffsetXPx = resources.displayMetrics.density * 1f
    private val contentOffsetYPx = resources.displayMetrics.density * 1.5f

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle,
    ) : super(
        context,
        attrs,
        defStyleAttr,
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!usesCanvasPose()) return
        // Rounded up: at density 2.0 the 3px shift adds 3px, and at 1.5 the 2.25px shift also adds
        // 3px.
        val extraHeight = ceil(contentOffsetYPx).toInt()
        setMeasuredDimension(measuredWidth, measuredHeight + extraHeight)
    }

    override fun onDraw(canvas: Canvas) {
        val offsetX = if (usesCanvasPose()) contentOffsetXPx else 0f
        val offsetY = if (usesCanvasPose()) contentOffsetYPx else 0f
        // With no offset, drawing skips the canvas save and translate.
        if (offsetX == 0f && offsetY == 0f) return super.onDraw(canvas)
        val restoreCount = canvas.save()
        canvas.translate(offsetX, offsetY)
        super.onDraw(canvas)
        canvas.restoreToCount(restoreCount)
    }

    private fun usesCanvasPose(): Boolean =
        AppTypography.currentInterfaceScale() <= 1f
}
