package com.quanebex.visink.data

/**
 * read returns null when no payload is stored.
 */
interface PendingPlaybackStoppedStorage {
    fun read(): String?
    fun write(value: String)
    fun clear()
}
