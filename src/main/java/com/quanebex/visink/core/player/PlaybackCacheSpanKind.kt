/*
 * Marks a byte range as held in cache or as a hole.
 */
package com.quanebex.visink.core.player

enum class PlaybackCacheSpanKind {
    Cached,
    Hole,
}
