/*
 * Holds process-wide optional overrides for the mine screen's providers, playback request
 * building, player intent creation and episode series resolution. The install methods store them,
 * clear drops them, and each resolve method takes a fallback or default.
 */
package com.quanebex.visink.ui.mine

import android.content.Context
import android.content.Intent

import com.quanebex.visink.core.mine.MineEpisodeSeriesResolver
import com.quanebex.visink.core.mine.MineProviders
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.quality.ProductionContentPolicy

object MineAcceptanceOverrides {
    /**
     * Each field is volatile, so a write on one thread is seen by later reads on others.
     */
    @Volatile private var providerFactory: (() -> MineProviders)? = null
    @Volatile private var playbackRequestFactory: (suspend (PlaybackResolveCommand) -> PlaybackRequest?)? = null
    @Volatile private var playerIntentFactory: ((Context, PlaybackRequest) -> Intent?)? = null
    @Volatile private var episodeSeriesResolverFactory: (() -> MineEpisodeSeriesResolver)? = null

    /**
     * Sets only the provider factory and sets the other three overrides to null.
     */
    fun install(providers: () -> MineProviders) {
        install(providers, null, null)
    }

    fun install(
        providers: () -> MineProviders,
        playbackRequest: (suspend (PlaybackResolveCommand) -> PlaybackRequest?)?,
        playerIntent: ((Context, PlaybackRequest) -> Intent?)?,
        episodeSeriesResolver: (() -> MineEpisodeSeriesResolver)? = null,
    ) {
        ProductionContentPolicy.requireDebug(false)
        providerFactory = providers
        playbackRequestFactory = playbackRequest
        playerIntentFactory = playerIntent
        episodeSeriesResolverFactory = episodeSeriesResolver
    }

    fun clear() {
        providerFactory = null
        playbackRequestFactory = null
        playerIntentFactory = null
        episodeSeriesResolverFactory = null
    }

    fun resolve(defaultFactory: () -> MineProviders): MineProviders =
        defaultFactory()

    /**
     * If an override exists but returns null, the fallback still runs.
     */
    suspend fun resolvePlaybackRequest(
        command: PlaybackResolveCommand,
        fallback: suspend () -> PlaybackRequest?,
    ): PlaybackRequest? =
        playbackRequestFactory?.invoke(command) ?: fallback()

    /**
     * A null Intent from the override also falls through to the fallback.
     */
    fun resolvePlayerIntent(
        context: Context,
        request: PlaybackRequest,
        fallback: () -> Intent,
    ): Intent =
        playerIntentFactory?.invoke(context, request) ?: fallback()

    fun resolveEpisodeSeriesResolver(
        defaultFactory: () -> MineEpisodeSeriesResolver,
    ): MineEpisodeSeriesResolver =
        defaultFactory()
}
