package com.quanebex.visink.core.player

/** Fetches intro, outro and chapter markers for one item. */
fun interface PlaybackSegmentProviding {
    suspend fun fetch(itemId: String): PlaybackEnhancements
}
