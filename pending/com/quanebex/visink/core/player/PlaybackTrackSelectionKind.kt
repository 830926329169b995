package com.quanebex.visink.core.player

/**
 * Which track list a selection or operation refers to.
 */
internal enum class PlaybackTrackSelectionKind {
    Audio,
    Subtitle,
}
