/*
 * Supplies the seasons, the episodes and the resume episode for a series by calling the detail
 * gateway with a fixed session, then converting the DTOs into domain models. All three methods
 * share the same error translation: cancellation and an existing ItemDetailException pass through
 * unchanged, and an expired session becomes AuthRequired. HTTP 404 becomes NotFound, and every
 * other failure becomes Network with the exception's message, or an empty string if there is none.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.detail.ItemDetailEpisode
import com.quanebex.visink.core.detail.ItemDetailEpisodesProvider
import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailSeason
import java.io.IOException
import java.util.concurrent.CancellationException

class EmbyItemDetailEpisodesProvider(
    private val apiClient: EmbyDetailGateway,
    private val session: EmbySession,
) : ItemDetailEpisodesProvider {

    override suspend fun fetchSeasons(
        seriesId: String,
        fresh: Boolean,
    ): List<ItemDetailSeason> {
        return try {
            // A DTO whose conversion yields null is dropped, so the list may be shorter than what
            // the server returned.
            apiClient.fetchDetailSeasonDtos(
                session = session,
                seriesId = seriesId,
                fresh = fresh,
            ).mapNotNull { it.toItemDetailSeason() }
        } catch (error: Throwable) {
            // The order matters here. An ItemDetailException is rethrown as it is, so an error
            // that was already mapped is not wrapped again as Network. A CancellationException is
            // rethrown so that coroutine cancellation is not reported as a failure.
            throw when (error) {
                is CancellationException -> error
                is ItemDetailException -> error
                is SessionExpiredException -> ItemDetailException.AuthRequired()
                is EmbyHttpException -> {
                    // Only status 404 maps to NotFound; any other code, e.g. 500 or 401, becomes
                    // Network with the exception's message.
                    if (error.statusCode == 404) ItemDetailException.NotFound() else ItemDetailException.Network(error.message.orEmpty())
                }
                is IOException -> ItemDetailException.Network(error.message.orEmpty())
                else -> ItemDetailException.Network(error.message.orEmpty())
            }
        }
    }

    override suspend fun fetchEpisodes(
        seriesId: String,
        seasonId: String?,
        seasonIndex: Int,
        fresh: Boolean,
    ): List<ItemDetailEpisode> {
        return try {
            // seasonIndex is sent even when seasonId is null. Each episode is converted with the
            // caller's seriesId as its logical series, and any conversion that yields null is
            // dropped.
            apiClient.fetchDetailEpisodeDtos(
                session = session,
                seriesId = seriesId,
                seasonId = seasonId,
                seasonIndex = seasonIndex,
                fresh = fresh,
            ).mapNotNull { it.toItemDetailEpisode(serverUrl = session.serverUrl, logicalSeriesId = seriesId) }
        } catch (error: Throwable) {
            throw when (error) {
                is CancellationException -> error
                is ItemDetailException -> error
                is SessionExpiredException -> ItemDetailException.AuthRequired()
                is EmbyHttpException -> {
                    if (error.statusCode == 404) ItemDetailException.NotFound() else ItemDetailException.Network(error.message.orEmpty())
                }
                is IOException -> ItemDetailException.Network(error.message.orEmpty())
                else -> ItemDetailException.Network(error.message.orEmpty())
            }
        }
    }

    override suspend fun fetchResumeEpisode(
        seriesId: String,
        fresh: Boolean,
    ): ItemDetailEpisode? {
        return try {
            // A null DTO means there is no resume episode, and the method returns null without an
            // error; a DTO whose conversion fails also yields null.
            apiClient.fetchDetailResumeEpisodeDto(
                session = session,
                seriesId = seriesId,
                fresh = fresh,
            )?.toItemDetailEpisode(
                serverUrl = session.serverUrl,
                logicalSeriesId = seriesId,
            )
        } catch (error: Throwable) {
            throw when (error) {
                is CancellationException -> error
                is ItemDetailException -> error
                is SessionExpiredException -> ItemDetailException.AuthRequired()
                is EmbyHttpException -> {
                    if (error.statusCode == 404) ItemDetailException.NotFound() else ItemDetailException.Network(error.message.orEmpty())
                }
                is IOException -> ItemDetailException.Network(error.message.orEmpty())
                else -> ItemDetailException.Network(error.message.orEmpty())
            }
        }
    }

}
