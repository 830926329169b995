/*
 * Describes a titled outro span in milliseconds, flagged when the user marked it by hand.
 */
package com.quanebex.visink.core.player

data class PlaybackOutroSegment(
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val userMarked: Boolean = false,
)
