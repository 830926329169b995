/*
 * Names a span of the media by start and end time in milliseconds.
 */
package com.quanebex.visink.core.player

data class PlaybackIntroSegment(
    val title: String,
    val startMs: Long,
    val endMs: Long,
)
