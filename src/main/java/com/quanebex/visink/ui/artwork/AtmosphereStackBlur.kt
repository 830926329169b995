package com.quanebex.visink.ui.artwork

import android.graphics.Bitmap

/** CPU stack blur (box-weighted, two passes) over ARGB pixels; the source is never modified. */
object AtmosphereStackBlur {
    /** Returns [source] itself when [radiusPx] is below 1, otherwise a new blurred bitmap. */
    fun blur(source: Bitmap, radiusPx: Int): Bitmap {
        if (radiusPx < 1 || source.width <= 0 || source.height <= 0) return source
        val w = source.width
        val h = source.height
        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)
        val scratch = IntArray(w * h)
        pass(pixels, scratch, w, h, radiusPx, horizontal = true)
        pass(scratch, pixels, w, h, radiusPx, horizontal = false)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, w, 0, 0, w, h)
        }
    }

    /** One stack-blur pass along rows or columns; edge pixels are repeated past the border. */
    private fun pass(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val r = radius.coerceAtMost(length - 1).coerceAtLeast(1)
        val divisor = (r + 1) * (r + 1)
        val sums = LongArray(4)
        val inSums = LongArray(4)
        val outSums = LongArray(4)
        for (line in 0 until lines) {
            fun at(i: Int): Int {
                val c = i.coerceIn(0, length - 1)
                return src[if (horizontal) line * w + c else c * w + line]
            }
            sums.fill(0); inSums.fill(0); outSums.fill(0)
            for (i in -r..r) {
                val p = at(i)
                val weight = r + 1 - kotlin.math.abs(i)
                for (ch in 0 until 4) {
                    val v = (p ushr (ch * 8)) and 0xFF
                    sums[ch] += (v * weight).toLong()
                    if (i > 0) inSums[ch] += v.toLong() else outSums[ch] += v.toLong()
                }
            }
            for (x in 0 until length) {
                var out = 0
                for (ch in 0 until 4) out = out or (((sums[ch] / divisor).toInt() and 0xFF) shl (ch * 8))
                dst[if (horizontal) line * w + x else x * w + line] = out
                // Slide the window: the stack loses its left half's oldest pixel and gains the next
                // right-hand pixel, so each step costs O(1) whatever the radius.
                val leaving = at(x - r)
                val entering = at(x + r + 1)
                val centre = at(x + 1)
                for (ch in 0 until 4) {
                    val shift = ch * 8
                    sums[ch] -= outSums[ch]
                    outSums[ch] -= ((leaving ushr shift) and 0xFF).toLong()
                    inSums[ch] += ((entering ushr shift) and 0xFF).toLong()
                    sums[ch] += inSums[ch]
                    val c = ((centre ushr shift) and 0xFF).toLong()
                    outSums[ch] += c
                    inSums[ch] -= c
                }
            }
        }
    }
}
