/*
 * One asynchronous track switch; its generation tells the coordinator whether its result still
 * applies.
 */
package com.quanebex.visink.core.player

internal data class PlaybackTrackSelectionOperation(
    val generation: Long,
    val kind: PlaybackTrackSelectionKind,
    val targetTrackIndex: Int,
    val plan: PlaybackTrackSwitchPlan,
    val positionMs: Long,
    val playWhenReady: Boolean,
    val pauseBeforeResolve: Boolean,
)
