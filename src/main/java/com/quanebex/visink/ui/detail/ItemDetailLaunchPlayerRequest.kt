/*
 * Resolves the request used to launch the player. An injected playbackRequestFactory takes
 * priority, and the current playback services' resolver is used otherwise.
 */
package com.quanebex.visink.ui.detail

import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand

internal suspend fun ItemDetailActivity.resolveLaunchPlaybackRequest(
    command: PlaybackResolveCommand,
): PlaybackRequest {
    // If there is no factory, or it returns null, resolution falls through to the resolver. With
    // no playback services available, it throws PlaybackAuthenticationRequiredException.
    runtimeDependencies?.playbackRequestFactory?.invoke(command)?.let { request -> return request }
    val resolver =
        runtime.currentPlaybackServices()?.resolver
            ?: throw PlaybackAuthenticationRequiredException("No authenticated playback provider session.")
    return resolver.resolve(command)
}
