/*
 * Tells the caller how to restart after a terminal playback failure.
 */
package com.quanebex.visink.core.player

data class PlaybackHealthManualRetry(
    val preservePlaybackMode: Boolean,
    val resetRecoveryBudget: Boolean,
)
