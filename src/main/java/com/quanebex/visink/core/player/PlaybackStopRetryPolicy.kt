/*
 * Holds an attempt limit and a list of delays, both checked on construction, including through
 * copy.
 */
package com.quanebex.visink.core.player

data class PlaybackStopRetryPolicy(
    val maxAttempts: Int = 3,
    val backoffMillis: List<Long> = listOf(150L, 350L),
) {
    /**
     * Throws IllegalArgumentException for zero or negative attempts or any negative delay; delays
     * of zero pass.
     */
    init {
        require(maxAttempts > 0) { "Playback stop retry attempts must be positive." }
        require(backoffMillis.all { it >= 0 }) { "Playback stop retry delays cannot be negative." }
    }

    companion object {
        val Standard: PlaybackStopRetryPolicy = PlaybackStopRetryPolicy()
        val NoRetry: PlaybackStopRetryPolicy = PlaybackStopRetryPolicy(maxAttempts = 1, backoffMillis = emptyList())
    }
}
