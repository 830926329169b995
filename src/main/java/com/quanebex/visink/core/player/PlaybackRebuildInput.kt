/*
 * Describes the inputs for rebuilding playback, one variant per kind of rebuild, each carrying
 * only the data that rebuild needs. Every variant reports a fixed PlaybackRebuildReason through a
 * getter. Because the interface is sealed, a `when` over it can be exhaustive.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackRebuildInput {
    /**
     * Computed from the variant rather than stored, so the reason always matches the variant type.
     */
    val reason: PlaybackRebuildReason

    /**
     * forceVideoEncoding defaults to false so callers may omit it; forceTranscoding has no
     * default.
     */
    data class Recovery(
        val currentRequest: PlaybackRequest,
        val positionMs: Long,
        val preferences: PlaybackResolvePreferences,
        val selection: PlaybackActiveSelection,
        val forceTranscoding: Boolean,
        val forceVideoEncoding: Boolean = false,
    ) : PlaybackRebuildInput {
        override val reason: PlaybackRebuildReason
            get() = PlaybackRebuildReason.Recovery
    }

    /**
     * Switches to the source named by targetMediaSourceId and, unlike Recovery or
     * PreferencesChanged, carries no active selection.
     */
    data class MediaSource(
        val currentRequest: PlaybackRequest,
        val targetMediaSourceId: String,
        val positionMs: Long,
        val preferences: PlaybackResolvePreferences,
    ) : PlaybackRebuildInput {
        override val reason: PlaybackRebuildReason
            get() = PlaybackRebuildReason.MediaSource
    }

    data class PreferencesChanged(
        val currentRequest: PlaybackRequest,
        val positionMs: Long,
        val preferences: PlaybackResolvePreferences,
        val selection: PlaybackActiveSelection,
    ) : PlaybackRebuildInput {
        override val reason: PlaybackRebuildReason
            get() = PlaybackRebuildReason.Preferences
    }

    data class TrackSelection(
        val currentRequest: PlaybackRequest,
        val positionMs: Long,
        val preferences: PlaybackResolvePreferences,
        val plan: PlaybackTrackSwitchPlan,
        val kind: PlaybackTrackSelectionKind,
    ) : PlaybackRebuildInput {
        override val reason: PlaybackRebuildReason
            get() = PlaybackRebuildReason.TrackSelection
    }

    /**
     * Has no current request or position; selection stays null unless a remembered one is passed.
     */
    data class NextUp(
        val episode: PlaybackNextEpisode,
        val preferences: PlaybackResolvePreferences,
        val selection: PlaybackRememberedSelection? = null,
    ) : PlaybackRebuildInput {
        override val reason: PlaybackRebuildReason
            get() = PlaybackRebuildReason.NextUp
    }
}
