/*
 * Lists the playback states a next-up flow can report, from idle to ended.
 */
package com.quanebex.visink.core.player

enum class PlaybackNextUpPhase {
    Idle,
    Buffering,
    Playing,
    Paused,
    Ended,
}
