/*
 * Centres an icon within a view's padded content area, shrinking it to fit when it is larger.
 */
package com.quanebex.visink.ui.detail

internal fun centeredItemDetailIconBounds(
    viewWidth: Int,
    viewHeight: Int,
    paddingLeft: Int,
    paddingTop: Int,
    paddingRight: Int,
    paddingBottom: Int,
    iconWidth: Int,
    iconHeight: Int
): ItemDetailIconBounds {
    val availableWidth = (viewWidth - paddingLeft - paddingRight).coerceAtLeast(0)
    val availableHeight = (viewHeight - paddingTop - paddingBottom).coerceAtLeast(0)
    // Clamping also turns a -1 intrinsic size, meaning no intrinsic size, into 0.
    val width = iconWidth.coerceIn(0, availableWidth)
    val height = iconHeight.coerceIn(0, availableHeight)
    // Integer division rounds down; e.g. a 45 px wide area and a 24 px icon give paddingLeft + 10.
    val left = paddingLeft + (availableWidth - width) / 2
    val top = paddingTop + (availableHeight - height) / 2
    return ItemDetailIconBounds(left, top, left + width, top + height)
}
