/*
 * Integer pixel rectangle used to place the centred compound icon.
 */
package com.quanebex.visink.ui.detail

internal data class ItemDetailIconBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
