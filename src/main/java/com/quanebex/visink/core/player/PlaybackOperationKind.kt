/*
 * Names the kinds of playback work a lease can be taken for.
 */
package com.quanebex.visink.core.player

enum class PlaybackOperationKind {
    InitialStart,
    Recovery,
    MediaSource,
    Preferences,
    TrackSelection,
    NextUp,
}
