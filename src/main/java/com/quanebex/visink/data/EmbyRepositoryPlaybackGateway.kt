/*
 * Adapts EmbyRepository to the EmbyPlaybackGateway interface, so the player layer can resolve,
 * report and fetch playback data through one gateway type. Each method passes its session and
 * arguments to a single repository call. Next-up and episode results are then converted to player
 * types with toPlaybackNextUpItem and toPlaybackNextEpisode. The class holds no state beyond the
 * repository reference.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackNextEpisode
import com.quanebex.visink.core.player.PlaybackNextUpItem
import com.quanebex.visink.core.player.PlaybackReportPayload
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand

class EmbyRepositoryPlaybackGateway(
    private val repository: EmbyRepository
) : EmbyPlaybackGateway {
    /**
     * No defaults or checks are added here, so any fallback for missing preferences or streams has
     * to happen inside buildPlaybackRequest.
     */
    override suspend fun resolve(session: EmbySession, command: PlaybackResolveCommand): PlaybackRequest {
        // Command fields map one to one.
        return repository.buildPlaybackRequest(
            session = session,
            itemId = command.itemId,
            title = command.title,
            itemType = command.itemType,
            seriesId = command.seriesId,
            resumeTicks = command.resumeTicks,
            sourceRoute = command.sourceRoute,
            maxStreamingBitrate = command.maxStreamingBitrate,
            mediaSourceId = command.mediaSourceId,
            audioStreamIndex = command.audioStreamIndex,
            subtitleStreamIndex = command.subtitleStreamIndex,
            preferredMediaSourceName = command.preferredMediaSourceName,
            preferredAudioLanguage = command.preferredAudioLanguage,
            preferredSubtitleLanguage = command.preferredSubtitleLanguage,
            subtitleDeliveryPreference = command.subtitleDeliveryPreference,
            forceTranscoding = command.forceTranscoding,
            forceVideoEncoding = command.forceVideoEncoding,
            officialRating = command.officialRating
        )
    }

    override suspend fun report(session: EmbySession, payload: PlaybackReportPayload) {
        repository.reportPlayback(session, payload)
    }

    override suspend fun fetchSegments(session: EmbySession, itemId: String): PlaybackEnhancements {
        // The gateway calls this segments, but the result is whatever the repository returns as
        // the item's playback enhancements.
        return repository.fetchPlaybackEnhancements(session, itemId)
    }

    override suspend fun fetchNextUp(session: EmbySession, seriesId: String): PlaybackNextUpItem? {
        // A null repository result passes through as null, meaning there is no next item; only
        // non-null results are converted.
        return repository.fetchNextUp(session, seriesId)?.toPlaybackNextUpItem()
    }

    override suspend fun fetchEpisode(session: EmbySession, itemId: String): PlaybackNextEpisode {
        // Unlike fetchNextUp, the episode detail is used as non-null, so a converted episode is
        // always returned when the call completes.
        return repository.fetchEpisodeDetail(session, itemId).toPlaybackNextEpisode()
    }
}
