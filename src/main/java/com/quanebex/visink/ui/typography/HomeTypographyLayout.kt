/*
 * Resets the top padding of the home_rows_recycler view under a root to the
 * home_rows_recycler_top_inset dimension, leaving other padding untouched. AppTypography.applyTo
 * calls it after touching any view. A root without that recycler is left alone, and padding that
 * already matches is not set again.
 */
package com.quanebex.visink.ui.typography

import android.view.View
import com.quanebex.visink.R

internal object HomeTypographyLayout {
    fun restoreStackedInset(root: View) {
        val recycler = root.findViewById<View>(R.id.home_rows_recycler)
        if (recycler != null) {
            val top = root.resources.getDimensionPixelSize(R.dimen.home_rows_recycler_top_inset)
            if (recycler.paddingTop != top) {
                recycler.setPadding(
                    recycler.paddingLeft,
                    top,
                    recycler.paddingRight,
                    recycler.paddingBottom
                )
            }
        }
    }
}
