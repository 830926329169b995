package com.quanebex.visink.ui.detail

import kotlin.math.max
import kotlin.math.min

internal object ItemDetailRatingTagGeometry {
    // Centers the tag vertically in the line, clamped to the line height and inset by half the stroke.
    fun box(
        x: Float,
        lineTop: Float,
        lineBottom: Float,
        width: Float,
        strokeWidth: Float,
        desiredHeight: Float,
    ): ItemDetailRatingBox {
        val inset = strokeWidth / 2f
        // An inverted line gives zero height, never a negative box.
        val availableHeight = max(0f, lineBottom - lineTop)
        val height = min(desiredHeight, availableHeight)
        val top = lineTop + (availableHeight - height) / 2f
        val bottom = top + height
        return ItemDetailRatingBox(
            left = x + inset,
            top = top + inset,
            right = x + width - inset,
            bottom = bottom - inset,
        )
    }
}
