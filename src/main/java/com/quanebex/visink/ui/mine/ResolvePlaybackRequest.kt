/*
 * Resolves a playback command through the current playback services' resolver, turning a missing
 * session into an authentication-required exception.
 */
package com.quanebex.visink.ui.mine

import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand

internal suspend fun MineActivity.resolvePlaybackRequest(command: PlaybackResolveCommand): PlaybackRequest {
    // A null from any step of this chain ends in the throw below.
    return runtime.currentPlaybackServices()?.resolver?.resolve(command)
        ?: throw PlaybackAuthenticationRequiredException("No authenticated playback provider session.")
}
