/*
 * Decides whether a captured frame is black by sampling pixels and comparing each sample's integer
 * Rec.601 luma against a ceiling. One overload walks a flat ARGB array at a fixed stride. The
 * other walks a width-by-height grid through a callback, so callers need not copy pixels into an
 * array. The sampling is sparse, so a bright area smaller than the stride can be missed.
 */
package com.quanebex.visink.core.player

object StrictPlaybackCaptureBlackFrame {
    const val DEFAULT_MAX_LUMA = 16
    const val DEFAULT_SAMPLE_STEP = 32

    // 按 sampleStep 的间隔抽样打包的 ARGB 像素；任一样本亮度超过 maxLuma
    //   即判定为非全黑。空数组视为全黑。
    fun isFullyBlack(
        pixels: IntArray,
        maxLuma: Int = DEFAULT_MAX_LUMA,
        sampleStep: Int = DEFAULT_SAMPLE_STEP,
    ): Boolean {
        if (pixels.isEmpty()) return true
        // Clamping to 1 keeps a zero or negative step from looping forever on the first pixel.
        val step = sampleStep.coerceAtLeast(1)
        var index = 0
        while (index < pixels.size) {
            if (lumaOf(pixels[index]) > maxLuma) return false
            index += step
        }
        return true
    }

    // 按坐标读取像素的形式；x、y 两个方向使用同一步长抽样。
    //   宽或高不为正时视为全黑。
    fun isFullyBlack(
        width: Int,
        height: Int,
        pixelAt: (x: Int, y: Int) -> Int,
        maxLuma: Int = DEFAULT_MAX_LUMA,
        sampleStep: Int = DEFAULT_SAMPLE_STEP,
    ): Boolean {
        if (width <= 0 || height <= 0) return true
        val step = sampleStep.coerceAtLeast(1)
        var y = 0
        while (y < height) {
            var x = 0
            while (x < width) {
                if (lumaOf(pixelAt(x, y)) > maxLuma) return false
                x += step
            }
            y += step
        }
        return true
    }

    // 亮度 (Rec.601)，整数近似法。Alpha 被忽略。
    private fun lumaOf(packed: Int): Int {
        val r = (packed shr 16) and 0xFF
        val g = (packed shr 8) and 0xFF
        val b = packed and 0xFF
        // The weights sum to 1000, so grey 0x101010 gives 16, which is not above the default 16
        // and still counts as black, while white gives 255.
        return (r * 299 + g * 587 + b * 114) / 1000
    }
}
