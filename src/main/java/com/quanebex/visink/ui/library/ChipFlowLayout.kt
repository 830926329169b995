/*
 * Measures and places visible children in rows, both passes walking children in the same order
 * with the same wrap rule. A child wraps when, added after a gap, it would pass the padded width.
 * Both gap setters request a new layout.
 */
package com.quanebex.visink.ui.library

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/** Lays its children out left to right and wraps them onto further rows when a row is full. */
class ChipFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {
    var horizontalGap = 0
        set(value) {
            field = value
            requestLayout()
        }
    var verticalGap = 0
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit every child stays on a single row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        }
        var rowWidth = 0
        var rowHeight = 0
        var usedWidth = 0
        var usedHeight = 0
        forEachVisible { child ->
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // rowWidth > 0 keeps the first child of a row from wrapping, so an oversized chip gets
            // its own row instead of leaving an empty one.
            if (rowWidth > 0 && rowWidth + horizontalGap + child.measuredWidth > maxWidth) {
                usedHeight += rowHeight + verticalGap
                rowWidth = 0
                rowHeight = 0
            }
            // The gap goes only between children. With maxWidth 200, gap 8 and widths 90, 90, 40,
            // the row grows to 90 and then 188. Since 188 + 8 + 40 = 236 > 200, the 40 starts row
            // two.
            rowWidth += (if (rowWidth > 0) horizontalGap else 0) + child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
            usedWidth = maxOf(usedWidth, rowWidth)
        }
        // Adds the last row's height after the loop; no visible children gives zero height plus
        // padding.
        usedHeight += rowHeight
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(usedHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        forEachVisible { child ->
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                x = paddingLeft
                y += rowHeight + verticalGap
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + horizontalGap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    /**
     * GONE children are skipped in both passes, while INVISIBLE ones still take space.
     */
    private inline fun forEachVisible(block: (View) -> Unit) {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility != View.GONE) block(child)
        }
    }
}
