/*
 * Sets the pulse bounds, with view alpha as a fraction and fill alpha as an integer.
 */
package com.quanebex.visink.ui.search

object SearchLoadingPulseSpec {
    const val MIN_VIEW_ALPHA = 0.4516129f
    const val MAX_VIEW_ALPHA = 1f
    const val MIN_FILL_ALPHA = 14
    const val MAX_FILL_ALPHA = 31
}
