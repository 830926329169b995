/*
 * Sizes the player popover through InterfaceLayoutMetrics.scaledPx, so the same clamp to the range
 * 1 to 1.5 applies to width, rows, gaps and the height cap.
 */
package com.quanebex.visink.ui.typography

/**
 * 播放器悬浮面板的尺寸计算。
 */
object PlayerPopoverLayoutMetrics {
    /** 按字号缩放后的面板宽度。 */
    fun panelWidth(baseWidthPx: Int, textScale: Float): Int =
        InterfaceLayoutMetrics.scaledPx(baseWidthPx, textScale)

    /** 面板高度：行高 + 行间距随字号放大，封顶到缩放后的上限。 */
    fun panelContentHeight(
        rowCount: Int,
        rowHeightPx: Int,
        rowGapPx: Int,
        maxHeightPx: Int,
        textScale: Float,
    ): Int {
        // A negative count becomes 0, and zero rows still reserve one scaled row.
        val rows = rowCount.coerceAtLeast(0)
        val scaledRow = InterfaceLayoutMetrics.scaledPx(rowHeightPx, textScale)
        val scaledGap = InterfaceLayoutMetrics.scaledPx(rowGapPx, textScale)
        val rawHeight = if (rows == 0) {
            scaledRow
        } else {
            // Row and gap are rounded separately. For example, 4 rows of 40 with 8 gaps at 1.25
            // give 4·50 + 3·10 = 230, and the result is then capped by the scaled maximum.
            rows * scaledRow + (rows - 1) * scaledGap
        }
        val scaledMax = InterfaceLayoutMetrics.scaledPx(maxHeightPx, textScale)
        return minOf(rawHeight, scaledMax)
    }
}
