package com.quanebex.visink.core.player

/**
 * Loads and saves markers per PlaybackMarkerIdentity key. Each save returns the updated record,
 * or null when nothing was saved.
 */
interface PlaybackMarkerStore {
    fun load(key: String): PlaybackMarkerRecord?
    fun saveIntro(key: String, introEndMs: Long, nowEpochMs: Long): PlaybackMarkerRecord?
    fun saveOutro(key: String, outroStartMs: Long, nowEpochMs: Long): PlaybackMarkerRecord?
}
