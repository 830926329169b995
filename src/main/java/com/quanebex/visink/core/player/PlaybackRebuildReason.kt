/*
 * One value per PlaybackRebuildInput variant, returned by that variant's reason.
 */
package com.quanebex.visink.core.player

enum class PlaybackRebuildReason {
    Recovery,
    MediaSource,
    Preferences,
    TrackSelection,
    NextUp,
}
