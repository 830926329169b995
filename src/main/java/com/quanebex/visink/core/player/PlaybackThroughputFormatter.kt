/*
 * Formats a byte rate in decimal KB/s or MB/s, with one decimal place below 10 units and none
 * above, and returns null for null, zero or negative rates.
 */
package com.quanebex.visink.core.player

import java.util.Locale

object PlaybackThroughputFormatter {
    fun format(bytesPerSecond: Long?): String? {
        val speed = bytesPerSecond?.takeIf { it > 0L } ?: return null
        return when {
            speed < 1_000L -> "<1 KB/s"
            // Locale.US keeps the dot as the decimal separator; 4,260 bytes/s gives "4.3 KB/s".
            speed < 10_000L -> "%.1f KB/s".format(Locale.US, speed / 1_000.0)
            speed < 1_000_000L -> "%.0f KB/s".format(Locale.US, speed / 1_000.0)
            speed < 10_000_000L -> "%.1f MB/s".format(Locale.US, speed / 1_000_000.0)
            else -> "%.0f MB/s".format(Locale.US, speed / 1_000_000.0)
        }
    }
}
