/*
 * Holds a skippable segment's kind, seek target and remaining time, both in milliseconds.
 */
package com.quanebex.visink.core.player

data class PlaybackSkipPresentation(
    val kind: PlaybackSkippableSegmentKind,
    val targetPositionMs: Long,
    val remainingMs: Long,
)
