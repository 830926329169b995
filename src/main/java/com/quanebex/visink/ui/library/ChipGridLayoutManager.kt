/*
 * Six-column grid layout manager for the chip grid that never scrolls sideways and sends upward
 * focus from the top row to the activity's "all" chip.
 */
package com.quanebex.visink.ui.library

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quanebex.visink.R

private const val CHIP_SPAN_COUNT = 6

internal class ChipGridLayoutManager(
    private val activity: LibraryCategoryActivity,
) : GridLayoutManager(activity, CHIP_SPAN_COUNT) {

    override fun canScrollHorizontally(): Boolean = false

    /**
     * Returning true consumes the focus request, so the grid does not scroll to bring a newly
     * focused child into view.
     */
    override fun onRequestChildFocus(
        parent: RecyclerView,
        state: RecyclerView.State,
        child: View,
        focused: View?,
    ): Boolean = true

    // Moving up from the first grid row jumps to the "all" chip above the grid.
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        val holder = activity.grid.findContainingViewHolder(focused) ?: return null
        return when {
            // With the default one span per item, positions 0 to 5 form the first row, so pressing
            // up at position 4 reaches the chip.
            direction == View.FOCUS_UP && holder.bindingAdapterPosition < CHIP_SPAN_COUNT ->
                activity.chipRow.findViewById(R.id.libcat_chip_all)

            else -> super.onInterceptFocusSearch(focused, direction)
        }
    }

}
