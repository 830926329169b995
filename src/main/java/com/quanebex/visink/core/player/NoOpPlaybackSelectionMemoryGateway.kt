/*
 * Gateway that discards every save and always loads null, so no selection is ever remembered.
 */
package com.quanebex.visink.core.player

object NoOpPlaybackSelectionMemoryGateway : PlaybackSelectionMemoryGateway {
    override fun load(key: String): PlaybackSelectionMemory? = null

    override fun save(key: String, memory: PlaybackSelectionMemory) {
    }
}
