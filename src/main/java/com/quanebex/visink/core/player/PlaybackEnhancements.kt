/*
 * Groups optional intro and outro segments with chapter markers, all empty by default.
 */
package com.quanebex.visink.core.player

data class PlaybackEnhancements(
    val intro: PlaybackIntroSegment? = null,
    val outro: PlaybackOutroSegment? = null,
    val chapters: List<PlaybackChapterMarker> = emptyList()
)
