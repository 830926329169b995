/*
 * Holds locally saved intro-end and outro-start times, plus when they were last updated.
 */
package com.quanebex.visink.core.player

data class PlaybackMarkerRecord(
    val introEndMs: Long? = null,
    val outroStartMs: Long? = null,
    val updatedAtEpochMs: Long = 0L,
)
