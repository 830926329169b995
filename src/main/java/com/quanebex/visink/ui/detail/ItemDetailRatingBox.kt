/*
 * Holds the left, top, right and bottom edges of a rating tag rectangle.
 */
package com.quanebex.visink.ui.detail

internal data class ItemDetailRatingBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
