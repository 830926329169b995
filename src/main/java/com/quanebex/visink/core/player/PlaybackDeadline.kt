/*
 * Tracks a fixed playback time budget against an injected millisecond clock. start reads the clock
 * once to set the expiry, and each later query reads it again to report the time left, clamped at
 * zero, with zero meaning expired.
 */
package com.quanebex.visink.core.player

class PlaybackDeadline private constructor(
    val startedAtMillis: Long,
    val expiresAtMillis: Long,
    private val clockMillis: () -> Long
) {
    fun remainingMillis(): Long =
        (expiresAtMillis - clockMillis()).coerceAtLeast(0L)

    fun isExpired(): Boolean = remainingMillis() == 0L

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 2 * 60 * 1_000L

        fun start(
            timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
            clockMillis: () -> Long
        ): PlaybackDeadline {
            require(timeoutMillis > 0L) { "Playback deadline must be positive." }
            val startedAtMillis = clockMillis()
            // Caps at Long.MAX_VALUE rather than overflowing when the start reading is near the
            // top of the Long range.
            val expiresAtMillis =
                if (startedAtMillis <= Long.MAX_VALUE - timeoutMillis) {
                    startedAtMillis + timeoutMillis
                } else {
                    Long.MAX_VALUE
                }
            return PlaybackDeadline(
                startedAtMillis = startedAtMillis,
                expiresAtMillis = expiresAtMillis,
                clockMillis = clockMillis
            )
        }
    }
}
