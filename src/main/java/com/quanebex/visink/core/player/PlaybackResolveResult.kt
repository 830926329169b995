/*
 * Models a resolve outcome as Success with a response or Failure with a reason.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

/**
 * Because the class is sealed, a when over it can be exhaustive.
 */
sealed class PlaybackResolveResult : Serializable {
    data class Success(
        val response: PlaybackResolveResponse,
    ) : PlaybackResolveResult()

    data class Failure(
        val reason: PlaybackFailure,
    ) : PlaybackResolveResult()
}
