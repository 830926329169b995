/*
 * Fetches one item's detail or its similar-item summaries from the gateway under a single fixed
 * session and converts them into core detail types. Both methods wrap their gateway work in the
 * same error mapping, so callers only ever see ItemDetailException, except for cancellation, which
 * passes through unchanged.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailItem
import com.quanebex.visink.core.detail.ItemDetailProvider
import com.quanebex.visink.core.detail.ItemDetailSummary

import java.io.IOException
import java.util.concurrent.CancellationException

internal class EmbyItemDetailProvider(
    private val apiClient: EmbyDetailGateway,
    private val session: EmbySession,
) : ItemDetailProvider {
    override suspend fun fetchItem(
        itemId: String,
        fresh: Boolean,
    ): ItemDetailItem =
        try {
            // The fetched DTO is handed to resolveMovieOrSeriesDto along with the gateway, session
            // and fresh flag before it is converted against the server URL.
            apiClient.fetchItemDetailDto(session, itemId, fresh).resolveMovieOrSeriesDto(apiClient, session, fresh)
                .toItemDetailItem(session.serverUrl)
        } catch (e: Throwable) {
            // Translate transport and session failures into detail-level errors
            throw when (e) {
                is CancellationException, is ItemDetailException -> e
                is SessionExpiredException -> ItemDetailException.AuthRequired()
                is EmbyHttpException ->
                    if (e.statusCode != 404) {
                        // Any non-404 status, such as 500, becomes a Network error carrying the
                        // exception message, or an empty string when that is null.
                        ItemDetailException.Network(e.message ?: "")
                    } else {
                        // Only a 404 status maps to NotFound.
                        ItemDetailException.NotFound()
                    }
                is IOException -> ItemDetailException.Network(e.message ?: "")
                else -> ItemDetailException.Network(e.message ?: "")
            }
        }

    override suspend fun fetchSimilar(
        itemId: String,
        limit: Int,
    ): List<ItemDetailSummary> =
        try {
            // mapNotNull drops entries whose summary conversion yields null, so the result can be
            // shorter than what the gateway returned.
            apiClient.fetchSimilarItemDtos(session, itemId, limit)
                .mapNotNull { item ->
                    item.toItemDetailSummary(session.serverUrl)
                }
        } catch (e: Throwable) {
            // An ItemDetailException raised during conversion is rethrown as-is rather than being
            // wrapped as Network.
            throw when (e) {
                is CancellationException, is ItemDetailException -> e
                is SessionExpiredException -> ItemDetailException.AuthRequired()
                is EmbyHttpException ->
                    if (e.statusCode != 404) {
                        ItemDetailException.Network(e.message ?: "")
                    } else {
                        ItemDetailException.NotFound()
                    }
                is IOException -> ItemDetailException.Network(e.message ?: "")
                else -> ItemDetailException.Network(e.message ?: "")
            }
        }
}
