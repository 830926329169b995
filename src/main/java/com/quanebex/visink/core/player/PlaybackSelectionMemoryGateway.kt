/*
 * Contract for loading and saving selection memory under a string key.
 */
package com.quanebex.visink.core.player

interface PlaybackSelectionMemoryGateway {
    fun load(key: String): PlaybackSelectionMemory?

    fun save(
        key: String,
        memory: PlaybackSelectionMemory
    )
}
