/*
 * Process-wide singleton that forwards stage, take and obtain calls to one shared
 * PlaybackLaunchHandoff. Every caller in the process therefore shares the same staged payloads.
 * obtain is a suspend call and also takes a resolver.
 */
package com.quanebex.visink.core.player

object ProcessPlaybackLaunchHandoff {
    private val handoff = PlaybackLaunchHandoff()

    fun stage(
        scope: PlaybackProviderScope,
        request: PlaybackRequest
    ): PlaybackLaunchPayload {
        return handoff.stage(scope, request)
    }

    fun take(
        scope: PlaybackProviderScope,
        payload: PlaybackLaunchPayload
    ): PlaybackRequest? {
        return handoff.take(scope, payload)
    }

    suspend fun obtain(
        scope: PlaybackProviderScope,
        payload: PlaybackLaunchPayload,
        resolver: PlaybackRequestResolving
    ): PlaybackRequest {
        return handoff.obtain(scope, payload, resolver)
    }
}
