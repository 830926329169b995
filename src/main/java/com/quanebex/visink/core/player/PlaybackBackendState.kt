/*
 * Coarse playback phases, from idle through buffering and ready to ended.
 */
package com.quanebex.visink.core.player

enum class PlaybackBackendState {
    Idle,
    Buffering,
    Ready,
    Ended,
}
