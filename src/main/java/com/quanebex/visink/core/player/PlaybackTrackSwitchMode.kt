/*
 * How a track switch is applied: in place, through a resolve operation, or refused.
 */
package com.quanebex.visink.core.player

enum class PlaybackTrackSwitchMode {
    Inline,
    Rebuild,
    Reject,
}
