/*
 * A Coil transformation that redraws the bitmap into a new targetWidth × targetHeight bitmap. The
 * image is scaled to cover that area, centred horizontally and aligned to the top, and whatever
 * falls outside is cropped.
 */
package com.quanebex.visink.ui.detail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import coil.size.Size
import coil.transform.Transformation
import kotlin.math.max

class ItemDetailTopCropTransformation(
    private val targetWidth: Int,
    private val targetHeight: Int,
) : Transformation {

    /**
     * The target size is part of the key, so results for different sizes are cached separately.
     */
    override val cacheKey: String = "item-detail-top-crop:$targetWidth:$targetHeight"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // A non-positive target returns the input unchanged; the size argument is never used.
        if (targetWidth <= 0 || targetHeight <= 0) return input

        val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.TRANSPARENT)

        val scale = max(
            targetWidth.toFloat() / input.width.toFloat(),
            targetHeight.toFloat() / input.height.toFloat(),
        )
        // Example: a 600×1200 input into 300×300 gets scale max(0.5, 0.25) = 0.5, so it is drawn
        // 300×600 with translateX 0, and the bottom 300 px are cut.
        val translateX = (targetWidth - input.width * scale) / 2f
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        canvas.save()
        // Translating before scaling keeps translateX in output pixels.
        canvas.translate(translateX, 0f)
        canvas.scale(scale, scale)
        canvas.drawBitmap(input, 0f, 0f, paint)
        canvas.restore()
        return output
    }
}
