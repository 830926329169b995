/*
 * Player states that the health watchdogs branch on.
 */
package com.quanebex.visink.core.player

enum class PlaybackHealthPhase {
    Idle,
    Buffering,
    Playing,
    Paused,
    Ended,
}
