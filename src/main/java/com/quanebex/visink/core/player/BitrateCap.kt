/*
 * Ordered list of bitrate limits, each with a storage key, a display label and a limit in bits per
 * second, where null means no limit.
 */
package com.quanebex.visink.core.player

enum class BitrateCap(val key: String, val label: String, val bitrate: Long?) {
    Unlimited("unlimited", "原始", null),
    Mbps80("80mbps", "80 Mbps", 80_000_000L),
    Mbps40("40mbps", "40 Mbps", 40_000_000L),
    Mbps20("20mbps", "20 Mbps", 20_000_000L),
    Mbps12("12mbps", "12 Mbps", 12_000_000L),
    Mbps8("8mbps", "8 Mbps", 8_000_000L),
    Mbps4("4mbps", "4 Mbps", 4_000_000L),
    ;

    fun next(): BitrateCap {
        val all = entries
        // Wraps around, so Mbps4 advances back to Unlimited.
        return all[(ordinal + 1) % all.size]
    }

    companion object {
        fun fromKey(key: String?): BitrateCap {
            // An unknown or null key falls back to Unlimited.
            return entries.firstOrNull { it.key == key } ?: Unlimited
        }
    }
}
