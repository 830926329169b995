/*
 * Keeps playback selection memories in a map for as long as the instance lives. Saving under an
 * existing key replaces the old value, and unknown keys load null.
 */
package com.quanebex.visink.core.player

class InMemoryPlaybackSelectionMemoryGateway : PlaybackSelectionMemoryGateway {
    private val values = mutableMapOf<String, PlaybackSelectionMemory>()

    override fun load(key: String): PlaybackSelectionMemory? = values[key]

    override fun save(key: String, memory: PlaybackSelectionMemory) {
        values[key] = memory
    }
}
