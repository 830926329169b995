/*
 * Reduces an ARGB frame to a fingerprint. It takes a central crop, passes each cropped pixel's
 * luma into a near-black count and a running sum and sum of squares, and builds a 32x24 difference
 * hash from a coarse resampling of the same crop. hashDistance turns two hex hashes into the
 * fraction of bits that differ. isValidHash is the format check shared by hashDistance and the
 * fingerprint type.
 */
package com.quanebex.visink.core.player

import kotlin.math.sqrt

internal object StrictPlaybackPictureAnalyzer {
    const val ALGORITHM = "dhash32x24-video-crop-v1"
    private const val HASH_WIDTH = 32
    private const val HASH_HEIGHT = 24
    /**
     * 768 bits packed four per hex digit gives 192 characters.
     */
    private const val HASH_HEX_LENGTH = HASH_WIDTH * HASH_HEIGHT / 4
    /**
     * Luma at or below this value, on the 0..255 scale produced by luma, counts as black.
     */
    private const val BLACK_LUMA_THRESHOLD = 12

    fun fingerprint(frame: StrictPlaybackPictureFrame): StrictPlaybackPictureFingerprint {
        val crop = Crop.from(frame)
        var blackPixels = 0
        var lumaSum = 0.0
        var lumaSquaredSum = 0.0

        for (y in crop.top until crop.bottom) {
            for (x in crop.left until crop.right) {
                val value = luma(frame.argbPixels[y * frame.width + x])
                if (value <= BLACK_LUMA_THRESHOLD) blackPixels += 1
                lumaSum += value
                lumaSquaredSum += value * value
            }
        }

        val pixelCount = crop.width * crop.height
        val lumaMean = lumaSum / pixelCount
        // Variance is the mean of squares minus the squared mean. Rounding can push a uniform crop
        // slightly below zero, and sqrt of a negative would give NaN, hence the clamp.
        val variance = (lumaSquaredSum / pixelCount - lumaMean * lumaMean).coerceAtLeast(0.0)
        return StrictPlaybackPictureFingerprint(
            blackRatio = blackPixels.toDouble() / pixelCount.toDouble(),
            lumaStdDev = sqrt(variance),
            dHash = dHash(frame, crop),
        )
    }

    fun hashDistance(left: String, right: String): Double {
        require(isValidHash(left))
        require(isValidHash(right))
        // Validation makes both strings 192 digits long, so per-digit XOR with popcount counts
        // every differing bit. For example, 96 differing bits gives 96 / 768 = 0.125.
        val differingBits = left.indices.sumOf { index ->
            Integer.bitCount(left[index].hexValue() xor right[index].hexValue())
        }
        return differingBits.toDouble() / (HASH_WIDTH * HASH_HEIGHT).toDouble()
    }

    fun isValidHash(value: String): Boolean =
        value.length == HASH_HEX_LENGTH && value.all { it.digitToIntOrNull(16) != null }

    // Each bit compares a sample with its right-hand neighbour; four bits form one hex digit.
    private fun dHash(frame: StrictPlaybackPictureFrame, crop: Crop): String {
        val hex = StringBuilder(HASH_HEX_LENGTH)
        var nibble = 0
        var bitCount = 0
        for (y in 0 until HASH_HEIGHT) {
            for (x in 0 until HASH_WIDTH) {
                // The sampling grid is one column wider than the hash, so column x can always be
                // paired with x + 1.
                val left = sampleLuma(frame, crop, x, y, HASH_WIDTH + 1, HASH_HEIGHT)
                val right = sampleLuma(frame, crop, x + 1, y, HASH_WIDTH + 1, HASH_HEIGHT)
                // Bits enter from the right, so the first of each four becomes the digit's high
                // bit.
                nibble = (nibble shl 1) or if (left > right) 1 else 0
                bitCount += 1
                if (bitCount == 4) {
                    hex.append(nibble.toString(16))
                    nibble = 0
                    bitCount = 0
                }
            }
        }
        return hex.toString()
    }

    private fun sampleLuma(
        frame: StrictPlaybackPictureFrame,
        crop: Crop,
        outputX: Int,
        outputY: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): Int {
        // Nearest-neighbour mapping into the crop. For example, a crop width of 100 with an output
        // width of 33 sends column 32 to offset 32*100/33 = 96, and the cap keeps the offset
        // inside the crop.
        val sourceX = crop.left + (outputX * crop.width / outputWidth).coerceAtMost(crop.width - 1)
        val sourceY = crop.top + (outputY * crop.height / outputHeight).coerceAtMost(crop.height - 1)
        return luma(frame.argbPixels[sourceY * frame.width + sourceX])
    }

    private fun luma(argb: Int): Int {
        val red = (argb ushr 16) and 0xff
        val green = (argb ushr 8) and 0xff
        val blue = argb and 0xff
        // Uses weights 0.299/0.587/0.114 with +500 rounding before the integer division. Alpha is
        // ignored, and white maps to 255.
        return (red * 299 + green * 587 + blue * 114 + 500) / 1_000
    }

    private fun Char.hexValue(): Int = digitToInt(16)

    private data class Crop(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top

        companion object {
            /**
             * Uses margins of 3% at the left and 8% at the top, with a span of 94% by 66%. For
             * example, 1920x1080 gives left 57, top 86, right 1861 and bottom 798. The coercions
             * keep at least one column and one row and stay inside the frame.
             */
            fun from(frame: StrictPlaybackPictureFrame): Crop {
                val left = (frame.width * 0.03).toInt()
                val top = (frame.height * 0.08).toInt()
                val cropWidth = (frame.width * 0.94).toInt().coerceAtLeast(1)
                val cropHeight = (frame.height * 0.66).toInt().coerceAtLeast(1)
                val right = (left + cropWidth).coerceAtLeast(left + 1).coerceAtMost(frame.width)
                val bottom = (top + cropHeight).coerceAtLeast(top + 1).coerceAtMost(frame.height)
                return Crop(left, top, right, bottom)
            }
        }
    }
}
