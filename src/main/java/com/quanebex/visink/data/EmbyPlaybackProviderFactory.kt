/*
 * Builds playback services tied to the session that is current when makePlaybackServices is
 * called. Each resolver, reporter, segment and queue call forwards to the gateway with that
 * captured session. Each one turns a SessionExpiredException into the player's
 * PlaybackAuthenticationRequiredException and keeps the original as the cause. Other exceptions
 * pass through unchanged.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackNextEpisode
import com.quanebex.visink.core.player.PlaybackNextUpItem
import com.quanebex.visink.core.player.PlaybackProviderFactory
import com.quanebex.visink.core.player.PlaybackProviderServices
import com.quanebex.visink.core.player.PlaybackQueueReading
import com.quanebex.visink.core.player.PlaybackReportWriting
import com.quanebex.visink.core.player.PlaybackRequestResolving
import com.quanebex.visink.core.player.PlaybackSegmentProviding
import com.quanebex.visink.core.provider.ProviderSessionStore

class EmbyPlaybackProviderFactory(
    private val sessionStore: ProviderSessionStore<EmbySession>,
    private val gateway: EmbyPlaybackGateway
) : PlaybackProviderFactory {
    override fun makePlaybackServices(): PlaybackProviderServices? {
        // With no stored session, null is returned and no services are built.
        val session = sessionStore.loadCurrentSession() ?: return null
        // The session is read once, above, and captured by every lambda here. A later change in
        // the store is not seen by these services until makePlaybackServices is called again.
        return PlaybackProviderServices(
            scope = session.toPlaybackProviderScope(),
            resolver = PlaybackRequestResolving { command ->
                try {
                    gateway.resolve(session, command)
                } catch (cause: SessionExpiredException) {
                    // If the expired-session exception has no message, a fixed text is used so the
                    // thrown exception always carries one.
                    throw PlaybackAuthenticationRequiredException(cause.message ?: "Playback authentication is required.", cause)
                }
            },
            reporter = PlaybackReportWriting { payload ->
                try {
                    gateway.report(session, payload)
                } catch (cause: SessionExpiredException) {
                    throw PlaybackAuthenticationRequiredException(cause.message ?: "Playback authentication is required.", cause)
                }
            },
            segments = PlaybackSegmentProviding { itemId ->
                try {
                    gateway.fetchSegments(session, itemId)
                } catch (cause: SessionExpiredException) {
                    throw PlaybackAuthenticationRequiredException(cause.message ?: "Playback authentication is required.", cause)
                }
            },
            queue = object : PlaybackQueueReading {
                // The queue has two suspend methods, so it is written as an object rather than a
                // lambda. A null next-up result from the gateway is returned as is.
                override suspend fun fetchNextUp(seriesId: String): PlaybackNextUpItem? =
                    try {
                        gateway.fetchNextUp(session, seriesId)
                    } catch (cause: SessionExpiredException) {
                        throw PlaybackAuthenticationRequiredException(cause.message ?: "Playback authentication is required.", cause)
                    }

                // The same exception conversion applies here, but the result type is non-null.
                override suspend fun fetchEpisode(itemId: String): PlaybackNextEpisode =
                    try {
                        gateway.fetchEpisode(session, itemId)
                    } catch (cause: SessionExpiredException) {
                        throw PlaybackAuthenticationRequiredException(cause.message ?: "Playback authentication is required.", cause)
                    }
            }
        )
    }
}
