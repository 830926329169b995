package com.quanebex.visink.ui.library

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * Poster grid of the library page. It reports its vertical scroll offset so the page chrome above
 * it can scroll along, and keeps the focused poster centred.
 */
class LibraryCategoryGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RecyclerView(context, attrs) {
    private var onPageScrollOffsetChanged: ((Int) -> Unit)? = null

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                onPageScrollOffsetChanged?.invoke(computeVerticalScrollOffset())
            }
        })
    }

    fun setOnPageScrollOffsetChanged(listener: (Int) -> Unit) {
        onPageScrollOffsetChanged = listener
    }

    /** Scrolls back to the first row and puts the page chrome back in place. */
    fun resetToPageOrigin() {
        stopScroll()
        scrollToPosition(0)
        onPageScrollOffsetChanged?.invoke(0)
    }

    fun recenterFocusedPosterAfterLayout() {
        post {
            val focused = focusedChild ?: return@post
            val delta = (focused.top + focused.bottom) / 2 - height / 2
            if (delta != 0) smoothScrollBy(0, delta)
        }
    }
}
