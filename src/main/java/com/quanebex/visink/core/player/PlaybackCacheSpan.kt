/*
 * Pairs a byte range with whether it is cached or a hole.
 */
package com.quanebex.visink.core.player

data class PlaybackCacheSpan(
    val range: PlaybackByteRange,
    val kind: PlaybackCacheSpanKind,
)
