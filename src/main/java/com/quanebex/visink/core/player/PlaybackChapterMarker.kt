/*
 * A chapter title paired with its start position in milliseconds.
 */
package com.quanebex.visink.core.player

data class PlaybackChapterMarker(
    val title: String,
    val startMs: Long,
)
