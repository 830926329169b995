/*
 * Formats playback positions as clock strings. Millisecond and tick inputs are clamped at zero and
 * truncated to whole seconds before clockSeconds lays them out.
 */
package com.quanebex.visink.core.player

import java.util.Locale

import kotlin.ranges.coerceAtLeast

object PlaybackProgressFormatting {
    fun clockMilliseconds(milliseconds: Long): String =
        clockSeconds(seconds = milliseconds.coerceAtLeast(0L) / 1_000L)

    fun clockTicks(ticks: Long): String =
        clockSeconds(seconds = ticks.coerceAtLeast(0L) / TicksPerSecond)

    /**
     * Hours appear only when nonzero: 3725 seconds gives 1:02:05, while 125 gives 02:05.
     * Locale.ROOT keeps the output independent of the device locale.
     */
    fun clockSeconds(seconds: Long): String {
        val safeSeconds = seconds.coerceAtLeast(0L)
        val hours = safeSeconds / 3_600L
        val minutes = (safeSeconds % 3_600L) / 60L
        val remainingSeconds = safeSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format(Locale.ROOT, "%02d:%02d", minutes, remainingSeconds)
        }
    }

    fun elapsedTotalMilliseconds(
        elapsedMilliseconds: Long,
        totalMilliseconds: Long,
    ): String = "${clockMilliseconds(elapsedMilliseconds)} / ${clockMilliseconds(totalMilliseconds)}"

    fun elapsedTotalTicks(
        elapsedTicks: Long,
        totalTicks: Long,
    ): String = "${clockTicks(elapsedTicks)} / ${clockTicks(totalTicks)}"

    /**
     * The minus sign is added even for zero, giving -00:00.
     */
    fun remainingMilliseconds(remainingMilliseconds: Long): String =
        "-${clockMilliseconds(remainingMilliseconds)}"

    /**
     * Ten million ticks per second, so 600_000_000 ticks formats as 01:00.
     */
    private const val TicksPerSecond = 10_000_000L
}
