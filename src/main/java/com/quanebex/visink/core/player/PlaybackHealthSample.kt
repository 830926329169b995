/*
 * Records one player state snapshot at an elapsed-realtime time; the download rate may be null.
 */
package com.quanebex.visink.core.player

internal data class PlaybackHealthSample(
    val elapsedRealtimeMs: Long,
    val phase: PlaybackHealthPhase,
    val positionMs: Long,
    val downloadBytesPerSecond: Long?,
    val hasPlayer: Boolean,
    val errorVisible: Boolean,
    val loadInFlight: Boolean = false,
)
