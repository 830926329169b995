/*
 * Computes scales for drawing in a 1920×1080 source coordinate space that is defined at density 2.
 * transformScale fits the source canvas into the viewport, keeping its aspect ratio.
 * sourcePixelScale combines that fit with the density ratio.
 */
package com.quanebex.visink.ui.common

import kotlin.math.min

/**
 * 源画布坐标：默认按 1920×1080。
 *
 * - sourcePixelScale：源像素 → 物理像素（density/2 乘以 transformScale）。
 * - transformScale：源坐标系绘制长度 → 视图像素（按 viewport/density 等比适配）。
 */
object SourceCanvasScalePolicy {
    private const val SOURCE_WIDTH_PX = 1920f
    private const val SOURCE_HEIGHT_PX = 1080f
    private const val SOURCE_BASELINE_DENSITY = 2f

    fun transformScale(
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        density: Float,
        sourceWidthPx: Float = SOURCE_WIDTH_PX,
        sourceHeightPx: Float = SOURCE_HEIGHT_PX
    ): Float {
        // Invalid sizes or density return 1f. Example: 1280×720 at density 1 gives sourcePxScale
        // 0.5, min(1280/960, 720/540) = 1.333, and sourcePixelScale 0.5 × 1.333 = 0.667.
        if (viewportWidthPx <= 0 || viewportHeightPx <= 0 || density <= 0f) return 1f
        if (sourceWidthPx <= 0f || sourceHeightPx <= 0f) return 1f
        val sourcePxScale = density / SOURCE_BASELINE_DENSITY
        return min(
            viewportWidthPx / (sourceWidthPx * sourcePxScale),
            viewportHeightPx / (sourceHeightPx * sourcePxScale)
        )
    }

    fun sourcePixelScale(density: Float, transformScale: Float): Float =
        (density / SOURCE_BASELINE_DENSITY) * transformScale
}
