package com.quanebex.visink.ui.search

import android.view.View
import android.widget.LinearLayout
import kotlin.sequences.SequenceScope

internal class SearchActivityChildrenSequence(
    private val layout: LinearLayout,
) {
    /**
     * Reads childCount once at the start, then yields each child in index order.
     */
    suspend operator fun SequenceScope<View>.invoke() {
        for (index in 0 until layout.childCount) {
            yield(layout.getChildAt(index))
        }
    }
}
