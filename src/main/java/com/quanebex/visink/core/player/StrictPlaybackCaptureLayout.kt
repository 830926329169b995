/*
 * Sizes a 16:9 canvas around a source frame and centres the frame inside it, keeping its aspect
 * ratio. Callers typically get the canvas from sixteenByNineCanvas and pass it to letterbox. Both
 * functions clamp non-positive sizes to 1, so they never return a zero-sized result.
 */
package com.quanebex.visink.core.player

object StrictPlaybackCaptureLayout {

    data class Placement(val left: Int, val top: Int, val width: Int, val height: Int)

    // 能完整容纳源尺寸的最小 16:9 画布：保留源的一条边，
    //   按 16:9 扩展另一条边。
    fun sixteenByNineCanvas(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        /**
         * Doing the math in Long keeps multiplying by 16 or 9 from overflowing Int.
         */
        val w = sourceWidth.coerceAtLeast(1).toLong()
        val h = sourceHeight.coerceAtLeast(1).toLong()
        /**
         * Example: 1920x800 gives 17280 > 12800, so the canvas is 1920x1080, while 1440x1080 gives
         * 12960 < 17280, so the canvas is 1920x1080 the other way.
         */
        return when {
            // 16:9 to the pixel: take the source size as-is.
            w * 9L == h * 16L -> w.toInt() to h.toInt()

            // 源比 16:9 更宽：保留宽度，按 16:9 增加高度。
            w * 9L > h * 16L -> w.toInt() to ((w * 9L) / 16L).toInt().coerceAtLeast(1)

            // 源比 16:9 更窄：保留高度，按 16:9 增加宽度。
            else -> ((h * 16L) / 9L).toInt().coerceAtLeast(1) to h.toInt()
        }
    }

    // 在画布中居中放置源，等比缩放至完全放入画布。每条边
    //   向下取整，至少为 1，且不超过画布对应的边。
    fun letterbox(sourceWidth: Int, sourceHeight: Int, canvasWidth: Int, canvasHeight: Int): Placement {
        val sw = sourceWidth.coerceAtLeast(1)
        val sh = sourceHeight.coerceAtLeast(1)
        val cw = canvasWidth.coerceAtLeast(1)
        val ch = canvasHeight.coerceAtLeast(1)
        // Example: 1440x1080 in 1920x1080 has scale min(1.333, 1.0) = 1.0, so the result is
        // 1440x1080 at left 240 and top 0.
        val scale = minOf(cw.toFloat() / sw.toFloat(), ch.toFloat() / sh.toFloat())
        // The cap keeps float rounding from pushing an edge past the canvas.
        val width = (sw * scale).toInt().coerceAtLeast(1).coerceAtMost(cw)
        val height = (sh * scale).toInt().coerceAtLeast(1).coerceAtMost(ch)
        return Placement(left = (cw - width) / 2, top = (ch - height) / 2, width = width, height = height)
    }

    // True when the source size equals the canvas size exactly.
    fun matchesCanvas(sourceWidth: Int, sourceHeight: Int, canvasWidth: Int, canvasHeight: Int): Boolean =
        sourceWidth == canvasWidth && sourceHeight == canvasHeight
}
