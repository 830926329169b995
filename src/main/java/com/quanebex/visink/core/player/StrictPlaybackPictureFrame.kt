/*
 * Holds one picture's ARGB pixel array, and construction fails unless the array holds exactly
 * width times height pixels.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackPictureFrame(
    val width: Int,
    val height: Int,
    val argbPixels: IntArray,
) {
    init {
        require(width > 0)
        require(height > 0)
        require(width.toLong() * height == argbPixels.size.toLong())
    }
}
