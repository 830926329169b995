/*
 * Models each track-selection result as one case of a sealed interface, so a when over it stays
 * exhaustive.
 */
package com.quanebex.visink.core.player

internal sealed interface PlaybackTrackSelectionAction {
    /**
     * Carries no data and is a single shared instance.
     */
    data object NoOp : PlaybackTrackSelectionAction
    data class Rejected(
        val kind: PlaybackTrackSelectionKind,
    ) : PlaybackTrackSelectionAction
    data class RestoreCommitted(
        val kind: PlaybackTrackSelectionKind,
        val resumePlayback: Boolean,
    ) : PlaybackTrackSelectionAction
    data class Resolve(
        val operation: PlaybackTrackSelectionOperation,
    ) : PlaybackTrackSelectionAction
    /**
     * Bundles a switch plan with whether playback resumes after applying it.
     */
    data class ApplyInline(
        val kind: PlaybackTrackSelectionKind,
        val plan: PlaybackTrackSwitchPlan,
        val resumePlayback: Boolean,
    ) : PlaybackTrackSelectionAction
}
