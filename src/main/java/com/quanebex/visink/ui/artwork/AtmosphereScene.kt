/*
 * Bakes an atmosphere scene on the CPU. It starts from a solid base colour, then draws each layer
 * in list order as a blurred copy of the source, scaled about the centre, with its own alpha and
 * colour filter. Layer radii are given in view space and are rescaled to the bitmap's width before
 * blurring.
 */
package com.quanebex.visink.ui.artwork

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

object AtmosphereScene {
    /** Radius valid at [bakeWidth] for a view-space radius measured at [referenceWidthPx]. */
    fun bakeRadiusPx(
        viewRadiusPx: Float,
        bakeWidth: Int,
        referenceWidthPx: Float,
    ): Int {
        if (viewRadiusPx <= 0f || bakeWidth <= 0 || referenceWidthPx <= 0f) return 0
        // Example: radius 40 at reference width 1920, baked at width 480, gives 40*480/1920+0.5 =
        // 10.5, which truncates to 10.
        return (viewRadiusPx * bakeWidth / referenceWidthPx + 0.5f).toInt().coerceAtLeast(1)
    }

    /**
     * Composites the scene from [source] at its baked resolution.
     *
     * CPU-only (stack blur + [Canvas]). [source] is treated as immutable
     * input; a separate output bitmap is returned.
     */
    fun bake(source: Bitmap, spec: AtmosphereSceneSpec): Bitmap {
        val bakeWidth = source.width
        val bakeHeight = source.height
        if (bakeWidth <= 0 || bakeHeight <= 0) return source

        // A non-positive reference width falls back to the bake width, which leaves the radii
        // unscaled.
        val referenceWidth = spec.referenceWidthPx.takeIf { it > 0f } ?: bakeWidth.toFloat()
        val output = Bitmap.createBitmap(bakeWidth, bakeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(spec.baseColor)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        for (layer in spec.layers) {
            val radiusPx = bakeRadiusPx(layer.viewRadiusPx, bakeWidth, referenceWidth)
            val blurred = AtmosphereStackBlur.blur(source, radiusPx)
            // Example: alpha 0.5 becomes 128.
            paint.alpha = (layer.alpha * 255f + 0.5f).toInt().coerceIn(0, 255)
            paint.colorFilter = layerColorFilter(layer.saturation, layer.contrast)
            canvas.save()
            // Moving to the centre first makes the scale grow the layer about the middle rather
            // than the top-left corner.
            canvas.translate(bakeWidth / 2f, bakeHeight / 2f)
            canvas.scale(layer.scale, layer.scale)
            canvas.translate(-bakeWidth / 2f, -bakeHeight / 2f)
            canvas.drawBitmap(blurred, 0f, 0f, paint)
            canvas.restore()
            // Recycles the blur result only when it is a separate bitmap, so the source stays
            // usable for later layers.
            if (blurred != source) blurred.recycle()
        }
        paint.colorFilter = null

        output.setHasAlpha(false)
        return output
    }

    private fun layerColorFilter(saturation: Float, contrast: Float): ColorMatrixColorFilter? {
        if (saturation == 1f && contrast == 1f) return null
        val matrix = ColorMatrix()
        matrix.setSaturation(saturation)
        if (contrast != 1f) {
            // Offsets each channel so mid-grey 128 stays fixed: contrast 1.5 gives a translate of
            // -64, which maps 128 to 128.
            val translate = (1f - contrast) * 128f
            val contrastMatrix = ColorMatrix(
                floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f,
                ),
            )
            // This is applied after saturation, so contrast acts on the already desaturated
            // colours.
            matrix.postConcat(contrastMatrix)
        }
        return ColorMatrixColorFilter(matrix)
    }
}
