/*
 * The category of a playback failure, reported back in FailurePresented effects.
 */
package com.quanebex.visink.core.player

enum class PlaybackFailureClass {
    Authentication,
    Network,
    Backend,
}
