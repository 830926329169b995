/*
 * Adapts the detail gateway to the episode detail contract for one fixed session. Each call
 * fetches an item detail DTO, maps it using the session's server URL, and rethrows any failure
 * through one shared translation, so callers see either cancellation or an ItemDetailException.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailPerson
import com.quanebex.visink.core.episode.EpisodeDetailItem
import com.quanebex.visink.core.episode.EpisodeDetailProvider

import java.io.IOException
import java.util.concurrent.CancellationException

class EmbyEpisodeDetailProvider(
    private val apiClient: EmbyDetailGateway,
    private val session: EmbySession
) : EpisodeDetailProvider {
    override suspend fun fetchEpisode(episodeId: String, fresh: Boolean): EpisodeDetailItem {
        return runCatching {
            apiClient.fetchItemDetailDto(session, episodeId, fresh).toEpisodeDetailItem(session.serverUrl)
        }.getOrElse { error -> throw error.toFailure() }
    }

    /**
     * People are read from the series' own detail item, fetched by seriesId, not from an episode.
     */
    override suspend fun fetchSeriesPeople(seriesId: String, fresh: Boolean): List<ItemDetailPerson> {
        return runCatching {
            apiClient.fetchItemDetailDto(session, seriesId, fresh).toItemDetailPeople(session.serverUrl)
        }.getOrElse { error -> throw error.toFailure() }
    }

    /**
     * Cancellation is returned first and unchanged, so a cancelled coroutine is not reported as a
     * network error; an existing ItemDetailException also passes through. Status 404 becomes
     * NotFound, while 500 becomes Network carrying the message or empty text, as does any other
     * throwable.
     */
    private fun Throwable.toFailure(): Throwable = when (this) {
        is CancellationException -> this
        is ItemDetailException -> this
        is SessionExpiredException -> ItemDetailException.AuthRequired()
        is EmbyHttpException -> if (statusCode == 404) ItemDetailException.NotFound() else ItemDetailException.Network(message.orEmpty())
        is IOException -> ItemDetailException.Network(message.orEmpty())
        else -> ItemDetailException.Network(message.orEmpty())
    }
}
