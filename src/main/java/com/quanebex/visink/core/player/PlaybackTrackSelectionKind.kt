/*
 * Says whether a selection targets the audio or the subtitle track index.
 */
package com.quanebex.visink.core.player

enum class PlaybackTrackSelectionKind {
    Audio,
    Subtitle,
}
