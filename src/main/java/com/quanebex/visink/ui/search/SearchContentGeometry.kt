/*
 * Works out how tall a stacked row must be once its text lines grow with text scale.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.ui.typography.InterfaceLayoutMetrics

object SearchContentGeometry {

    /**
     * Each row adds the gap between the scaled and the unscaled line height to basePx. A rows
     * value of zero or below counts as one row.
     */
    fun stackedRowHeight(basePx: Int, textLinePx: Int, scale: Float, rows: Int): Int =
        basePx + (InterfaceLayoutMetrics.scaledPx(textLinePx, scale) - textLinePx) * rows.coerceAtLeast(1)
}
