/*
 * Holds the tuning limits for playback health checks, in milliseconds, bytes per second and
 * counts, and rejects bad values at construction.
 */
package com.quanebex.visink.core.player

internal data class PlaybackHealthPolicy(
    val watchdogWindowMs: Long = 30_000,
    val resumeVerificationDelayMs: Long = 8_000,
    val startupFalsePlayingStrikeLimit: Int = 2,
    val minimumActiveDownloadBytesPerSecond: Long = 128_000,
    val maximumRecoveryAttempts: Int = 3,
    val recoveryRollingWindowMs: Long = 10 * 60_000,
    val stablePlaybackResetIntervalMs: Long = 2 * 60_000,
    val maximumStableSampleGapMs: Long = 5_000,
) {
    /**
     * Every limit must be above zero except the download rate floor, which may be zero; a failed
     * require throws IllegalArgumentException.
     */
    init {
        require(watchdogWindowMs > 0)
        require(resumeVerificationDelayMs > 0)
        require(startupFalsePlayingStrikeLimit > 0)
        require(minimumActiveDownloadBytesPerSecond >= 0)
        require(maximumRecoveryAttempts > 0)
        require(recoveryRollingWindowMs > 0)
        require(stablePlaybackResetIntervalMs > 0)
        require(maximumStableSampleGapMs > 0)
    }
}
