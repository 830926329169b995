/*
 * Immutable record of a finished playback report: its kind, item, position in ticks and pause
 * state.
 */
package com.quanebex.visink

import com.quanebex.visink.core.player.PlaybackReportKind

internal data class CompletedPlaybackReportSnapshot(
    val kind: PlaybackReportKind,
    val itemId: String,
    val positionTicks: Long,
    val isPaused: Boolean
)
