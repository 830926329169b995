/*
 * Contract for storing a single pending playback-stopped report payload, with a clear operation
 * that takes a payload to compare against.
 */
package com.quanebex.visink.core.player

interface PendingPlaybackStoppedStore {
    fun load(): PlaybackReportPayload?
    fun save(payload: PlaybackReportPayload)
    fun clearIfMatching(payload: PlaybackReportPayload)

    companion object {
        // Fallback store that keeps nothing: load always returns null, and save and
        // clearIfMatching do nothing.
        val unavailable: PendingPlaybackStoppedStore = object : PendingPlaybackStoppedStore {
            override fun load(): PlaybackReportPayload? = null
            override fun save(payload: PlaybackReportPayload) {
            }

            override fun clearIfMatching(payload: PlaybackReportPayload) {
            }
        }
    }
}
