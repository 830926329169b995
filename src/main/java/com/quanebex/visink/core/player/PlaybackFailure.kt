/*
 * Closed set of playback failure kinds, Serializable, where network and backend failures carry a
 * message.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

sealed class PlaybackFailure : Serializable {
    data object Unauthorized : PlaybackFailure()
    data object NoMediaSources : PlaybackFailure()
    data object UnsupportedMediaSource : PlaybackFailure()
    data class Network(val message: String) : PlaybackFailure()
    data class Backend(val message: String) : PlaybackFailure()
}
