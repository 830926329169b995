/*
 * Declares the playback operations the player asks of an Emby server, each scoped by the caller's
 * EmbySession: turning a resolve command into a playable request, sending playback reports,
 * loading an episode, looking up what comes next in a series, and fetching segment enhancements
 * for an item.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackNextEpisode
import com.quanebex.visink.core.player.PlaybackNextUpItem
import com.quanebex.visink.core.player.PlaybackReportPayload
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand

interface EmbyPlaybackGateway {
    suspend fun resolve(
        session: EmbySession,
        command: PlaybackResolveCommand,
    ): PlaybackRequest

    suspend fun report(
        session: EmbySession,
        payload: PlaybackReportPayload,
    )

    suspend fun fetchEpisode(
        session: EmbySession,
        itemId: String,
    ): PlaybackNextEpisode

    /**
     * The nullable result lets an implementation report that a series has nothing next.
     */
    suspend fun fetchNextUp(
        session: EmbySession,
        seriesId: String,
    ): PlaybackNextUpItem?

    suspend fun fetchSegments(
        session: EmbySession,
        itemId: String,
    ): PlaybackEnhancements
}
