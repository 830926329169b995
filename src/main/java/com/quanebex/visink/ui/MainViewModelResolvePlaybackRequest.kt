/*
 * Turns a playback resolve command into a playback request through the provider's playback
 * services.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException

/**
 * If there are no services or no resolver, or the chain yields null, this throws
 * PlaybackAuthenticationRequiredException.
 */
internal suspend fun MainViewModel.resolvePlaybackRequest(model: com.quanebex.visink.ui.MainViewModel, command: com.quanebex.visink.core.player.PlaybackResolveCommand): com.quanebex.visink.core.player.PlaybackRequest = model.providerComposition.playbackFactory.makePlaybackServices()?.resolver?.resolve(command) ?: throw PlaybackAuthenticationRequiredException("No authenticated playback provider session.")
