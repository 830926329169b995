/*
 * Derives whole countdown seconds and a 0 to 100 progress value for a next-up prompt.
 */
package com.quanebex.visink.core.player

data class PlaybackNextUpPresentation(
    val item: PlaybackNextUpItem,
    val remainingMs: Long,
    val totalMs: Long,
    val autoAdvances: Boolean,
) {
    /**
     * Rounds up, so 1_001 ms shows as 2 seconds.
     */
    val remainingSeconds: Int
        get() = ((remainingMs.coerceAtLeast(0L) + 999L) / 1_000L).toInt()

    val elapsedPercent: Int
        get() = totalMs.takeIf { it > 0L }
            ?.let {
                (((it - remainingMs.coerceIn(0L, it)) * 100L) / it)
                    .toInt()
                    .coerceIn(0, 100)
            }
            ?: 0
}
