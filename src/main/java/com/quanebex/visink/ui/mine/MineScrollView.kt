package com.quanebex.visink.ui.mine

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView
import com.quanebex.visink.R

/**
 * Vertical page scroller that keeps the Recently filter chips clear of the top edge
 * (by `mine_focus_viewport_top_inset`) when they take focus, and can hold its scroll
 * offset fixed.
 */
class MineScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : NestedScrollView(context, attrs) {

    /** Offset held by [lockViewportOffset]; while set, every scroll goes there. */
    private var lockedViewportY: Int? = null

    /** Scrolls to [y] and keeps the page there. */
    fun lockViewportOffset(y: Int) {
        // The lock is set before scrolling, so any scroll triggered meanwhile also resolves to y.
        lockedViewportY = y
        super.scrollTo(0, y)
    }

    /** While locked, the requested y is replaced by the locked offset. */
    override fun scrollTo(x: Int, y: Int) {
        // Every path that calls scrollTo, including flings and restores, lands on the locked y. x
        // is passed through unchanged.
        super.scrollTo(x, lockedViewportY ?: y)
    }

    /**
     * A focused filter chip is scrolled into view with the top inset added above it;
     * any other focus goes through the default handling.
     */
    override fun requestChildFocus(child: View, focused: View) {
        if (lockedViewportY == null && isRecentFilter(focused)) {
            val r = Rect()
            focused.getDrawingRect(r)
            // Raising the top makes the chip settle at least the inset below the top edge.
            r.top -= focusViewportTopInset
            offsetDescendantRectToMyCoords(focused, r)
            scrollBy(0, computeScrollDeltaToGetChildRectOnScreen(r))
            // Super runs after the inset scroll, so its default scroll finds the chip already in
            // view, and it still records the focused child and informs the parent.
            super.requestChildFocus(child, focused)
        } else {
            super.requestChildFocus(child, focused)
        }
    }

    /** Ignored while locked; otherwise adds the top inset when a filter chip has focus. */
    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean {
        // Returning false reports that no scroll happened.
        if (lockedViewportY != null) return false

        // This is a copy, so the caller's rect is not changed.
        val r = Rect(rectangle)
        val focus = findFocus()
        if (focus != null && isRecentFilter(focus)) r.top -= focusViewportTopInset
        return super.requestChildRectangleOnScreen(child, r, immediate)
    }

    private val focusViewportTopInset: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.mine_focus_viewport_top_inset)
    }

    private fun isRecentFilter(view: View): Boolean =
        view.id == R.id.mine_filter_all ||
            view.id == R.id.mine_filter_movie ||
            view.id == R.id.mine_filter_series ||
            view.id == R.id.mine_filter_episode
}
