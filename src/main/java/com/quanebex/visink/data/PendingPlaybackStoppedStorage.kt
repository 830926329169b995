package com.quanebex.visink.data

/**
 * read returns a non-null String, so callers never handle null.
 */
interface PendingPlaybackStoppedStorage {
    fun read(): String
    fun write(value: String)
    fun clear()
}
