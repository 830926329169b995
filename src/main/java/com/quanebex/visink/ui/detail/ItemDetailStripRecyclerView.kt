/*
 * A horizontal RecyclerView strip that never takes focus itself. When a child asks to be shown, it
 * scrolls horizontally by the delta itemDetailStripHorizontalScrollDx computes from the child
 * bounds and the padded viewport.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ItemDetailStripRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        isFocusable = false
        isFocusableInTouchMode = false
        isNestedScrollingEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // No item animations. Clipping is off so children can draw into the padding and beyond
        // their bounds.
        itemAnimator = null
        clipToPadding = false
        clipChildren = false
    }

    /**
     * The rect and immediate arguments are ignored. It always reports the request as handled.
     */
    override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
        val delta = itemDetailStripHorizontalScrollDx(
            childLeft = child.left,
            childRight = child.right,
            viewportLeft = paddingLeft,
            viewportRight = width - paddingRight,
        )
        if (delta != 0) scrollBy(delta, 0)
        return true
    }
}
