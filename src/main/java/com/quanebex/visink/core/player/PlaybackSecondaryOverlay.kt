/*
 * Enumerates the four secondary overlays known to playback.
 */
package com.quanebex.visink.core.player

enum class PlaybackSecondaryOverlay {
    PlaybackRate,
    SubtitleScale,
    LineSwitch,
    HardwareDecode
}
