/*
 * A vertical outer scroller that never takes focus itself but lets descendants take it first,
 * draws no overscroll glow, does not clip padding or children, and stretches its content to fill
 * the viewport.
 */
package com.quanebex.visink.ui.search

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/** All 页垂直外层滚动容器。 */
class SearchAllScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : NestedScrollView(context, attrs) {
    init {
        isFocusable = false
        isFocusableInTouchMode = false
        isNestedScrollingEnabled = true
        overScrollMode = OVER_SCROLL_NEVER
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        clipToPadding = false
        clipChildren = false
        isFillViewport = true
    }
}
