/*
 * Routes Home provider creation, route handling, playback request resolution and player intent
 * creation through optional hooks. Each resolve method uses its hook's non-null result and
 * otherwise calls the caller's fallback, while clear resets every hook to null.
 */
package com.quanebex.visink.ui

import android.content.Context
import android.content.Intent
import com.quanebex.visink.core.home.HomeProviders
import com.quanebex.visink.core.home.HomeRouteRequest
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.provider.ProviderSessionIdentity

/**
 * Debug-only acceptance seams for Home/player replay. Install always fails here and the factories
 * stay null, so every resolve call falls through to its fallback.
 */
internal object HomeAcceptanceOverrides {
    /**
     * Volatile so that hook writes made by clear on one thread are visible to resolve calls on
     * other threads.
     */
    @Volatile
    private var providerFactory: ((ProviderSessionIdentity) -> HomeProviders?)? = null

    @Volatile
    private var routeHandler: ((HomeRouteRequest) -> Boolean)? = null

    @Volatile
    private var playbackRequestFactory: (suspend (PlaybackResolveCommand) -> PlaybackRequest?)? = null

    @Volatile
    private var playerIntentFactory: ((Context, PlaybackRequest) -> Intent?)? = null

    fun install(
        providers: (ProviderSessionIdentity) -> HomeProviders,
        onRoute: ((HomeRouteRequest) -> Boolean)? = null,
        playbackRequest: (suspend (PlaybackResolveCommand) -> PlaybackRequest?)? = null,
        playerIntent: ((Context, PlaybackRequest) -> Intent?)? = null,
    ) {
        // Throws IllegalStateException before any argument is stored.
        error("Home acceptance overrides are debug-only.")
    }

    fun clear() {
        providerFactory = null
        routeHandler = null
        playbackRequestFactory = null
        playerIntentFactory = null
    }

    /**
     * A missing hook and a hook that returns null both end in fallback, which is invoked only in
     * those cases.
     */
    fun resolveProviders(
        sessionIdentity: ProviderSessionIdentity,
        fallback: () -> HomeProviders,
    ): HomeProviders =
        providerFactory?.invoke(sessionIdentity).takeIf { it != null } ?: fallback()

    /**
     * With no handler the safe call yields null, and null == true is false, so the route is
     * reported as unhandled.
     */
    fun handleRoute(route: HomeRouteRequest): Boolean =
        routeHandler?.invoke(route) == true

    suspend fun resolvePlaybackRequest(
        command: PlaybackResolveCommand,
        fallback: suspend () -> PlaybackRequest,
    ): PlaybackRequest =
        playbackRequestFactory?.invoke(command).takeIf { it != null } ?: fallback()

    /**
     * Same precedence as the other resolvers: the hook's Intent wins, and a null result falls
     * back.
     */
    fun resolvePlayerIntent(
        context: Context,
        request: PlaybackRequest,
        fallback: () -> Intent,
    ): Intent =
        playerIntentFactory?.invoke(context, request) ?: fallback()
}
