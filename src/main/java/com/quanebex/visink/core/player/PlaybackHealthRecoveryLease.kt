/*
 * Pairs a recovery generation with its reason and resume position in milliseconds.
 */
package com.quanebex.visink.core.player

internal data class PlaybackHealthRecoveryLease(
    val generation: Long,
    val reason: PlaybackHealthRecoveryReason,
    val resumePositionMs: Long,
)
