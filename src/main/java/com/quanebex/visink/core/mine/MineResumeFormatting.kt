/*
 * Turns a resume progress fraction and position into a status line. remainingMinutesText picks one
 * of four texts: pending, a watched percent, ending soon, or a minute estimate. resumeSubtitle
 * wraps only the estimate in the remaining phrase and joins it to the base subtitle.
 */
package com.quanebex.visink.core.mine

import kotlin.math.roundToInt

object MineResumeFormatting {
    /**
     * 把续播进度转换为剩余时长文本，并拼接在基础副标题之后。
     * 计算方式：已观看时长 / 已观看比例 = 总时长，再乘以未观看比例得到剩余时长。
     * 没有已观看时长时显示已观看百分比；进度为 0 或已看完时显示待观看文案。
     */
    fun resumeSubtitle(
        baseSubtitle: String,
        progress: Double,
        resumePositionMs: Long,
        copy: MineResumeCopy,
    ): String {
        val statusText = remainingMinutesText(progress, resumePositionMs, copy)
        // Only the minute estimate has a positive position and matches neither fixed text, so only
        // it is wrapped.
        val isDuration = resumePositionMs > 0L && statusText != copy.pending && statusText != copy.endingSoon
        val remainingText = if (isDuration) copy.remaining(statusText) else statusText
        return if (baseSubtitle.isEmpty()) remainingText else "$baseSubtitle · $remainingText"
    }

    fun remainingMinutesText(
        progress: Double,
        resumePositionMs: Long,
        copy: MineResumeCopy,
    ): String {
        val safeProgress = progress.coerceIn(0.0, 1.0)
        if (safeProgress <= 0.0 || safeProgress >= 1.0) return copy.pending
        if (resumePositionMs <= 0L) {
            return copy.watchedPercent((safeProgress * 100.0).roundToInt())
        }

        val estimatedRemainingMs = (resumePositionMs / safeProgress) * (1.0 - safeProgress)
        // Example: progress 0.25 at 600,000 ms gives 2,400,000 ms in total, 1,800,000 ms left and
        // 30 minutes. Under 30 seconds left rounds to 0, which gives ending soon.
        val remainingMinutes = (estimatedRemainingMs / 60_000.0).roundToInt()
        return if (remainingMinutes <= 0) {
            copy.endingSoon
        } else {
            copy.minutes(remainingMinutes)
        }
    }
}
