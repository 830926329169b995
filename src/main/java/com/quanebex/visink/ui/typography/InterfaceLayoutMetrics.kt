/*
 * Computes text scale and row-box sizes for interface text. A requested scale is clamped to the
 * range 1 to 1.5, and scaledPx multiplies pixel sizes by the clamped value.
 * rowHeightKeepingCanvasArt uses scaledPx so that only the text line grows. fitFrozenMultiline
 * fits lines into a fixed height by first tightening the line spacing and then dropping lines. No
 * state is kept.
 */
package com.quanebex.visink.ui.typography

import kotlin.math.roundToInt

/**
 * 界面文字缩放与行框尺寸计算。
 */
object InterfaceLayoutMetrics {
    const val MINIMUM_SCALE = 1f
    const val MAXIMUM_SCALE = 1.5f
    const val CANVAS_SLOT_TEXT_SCALE = 1f

    /**
     * NaN and both infinities return 1, so even positive infinity does not reach the maximum.
     */
    fun clampScale(scale: Float): Float =
        if (scale.isFinite()) scale.coerceIn(MINIMUM_SCALE, MAXIMUM_SCALE) else MINIMUM_SCALE

    fun scaledPx(basePx: Int, scale: Float): Int {
        val normalized = clampScale(scale)
        // At scale 1 the base is returned without rounding. For example, 20 px at 1.25 gives 25,
        // and at 1.33 it gives 26.6, which rounds to 27.
        return if (normalized <= MINIMUM_SCALE) {
            basePx
        } else {
            (basePx * normalized).roundToInt()
        }
    }

    fun rowHeightKeepingCanvasArt(baseRowPx: Int, textLinePx: Int, scale: Float): Int {
        // A zero or negative text line leaves the row at its base height.
        if (textLinePx <= 0) return baseRowPx
        val scaledTextLinePx = scaledPx(textLinePx, scale)
        // Only the text part grows and the rest of the row stays fixed. For example, a 48 px row
        // with a 20 px text line at 1.5 gives 48 - 20 + 30 = 58.
        return (baseRowPx - textLinePx + scaledTextLinePx).coerceAtLeast(baseRowPx)
    }

    /** 冻结图文块：在固定高度内先压缩行距，放不下时再减少行数。 */
    fun fitFrozenMultiline(
        availableHeightPx: Int,
        fontHeightPx: Int,
        desiredLineHeightPx: Int,
        maxLines: Int,
    ): FrozenMultilineFit {
        val font = fontHeightPx.coerceAtLeast(1)
        val lines = maxLines.coerceAtLeast(1)
        val desired = desiredLineHeightPx.coerceAtLeast(font)
        val available = availableHeightPx.coerceAtLeast(1)
        // Counts lineCount font heights plus the spacing beyond the font in each of the lineCount
        // - 1 gaps. For example, font 20, span 28 and 3 lines give 60 + 16 = 76.
        fun neededHeight(lineCount: Int, lineSpan: Int): Int =
            font * lineCount + (lineSpan - font).coerceAtLeast(0) * (lineCount - 1)
        if (neededHeight(lines, desired) <= available) {
            return FrozenMultilineFit(lineHeightPx = desired, maxLines = lines)
        }
        if (neededHeight(lines, font) <= available) {
            return FrozenMultilineFit(lineHeightPx = font, maxLines = lines)
        }
        // For example, available 50, font 20, desired 28 and 3 lines: 76 and 60 both exceed 50,
        // and 2 lines at 28 need 48, so the result is 2 lines at 28.
        var displayLines = lines
        while (displayLines > 1 && neededHeight(displayLines, desired) > available) {
            displayLines -= 1
        }
        if (neededHeight(displayLines, desired) <= available) {
            return FrozenMultilineFit(
                lineHeightPx = desired,
                maxLines = displayLines.coerceAtLeast(1),
            )
        }
        // Reached only when one line, which needs the font height whatever the span, is taller
        // than the available height. The result is then one line at font height.
        while (displayLines > 1 && neededHeight(displayLines, font) > available) {
            displayLines -= 1
        }
        return FrozenMultilineFit(
            lineHeightPx = font,
            maxLines = displayLines.coerceAtLeast(1),
        )
    }

    /**
     * Returns 1 whatever the arguments.
     */
    fun contentLineReserve(maxLines: Int, layoutHeight: Int): Int = 1

    data class FrozenMultilineFit(
        val lineHeightPx: Int,
        val maxLines: Int,
    )
}
