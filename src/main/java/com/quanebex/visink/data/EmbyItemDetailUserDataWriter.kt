/*
 * Sends favorite and played flags for an item to the gateway under one fixed session. Each setter
 * makes a single gateway call with no retry and no local state. Both setters apply the same
 * failure mapping: cancellation and existing detail errors are rethrown unchanged, an expired
 * session becomes AuthRequired, a 404 becomes NotFound, and everything else becomes Network.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.detail.ItemDetailPlayedWriter

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Writes favorite and played state for detail items through [apiClient] using [session].
 *
 * Failures are rethrown as [ItemDetailException].
 */
internal class EmbyItemDetailUserDataWriter(
    private val apiClient: EmbyDetailGateway,
    private val session: EmbySession,
) : ItemDetailFavoriteWriter,
    ItemDetailPlayedWriter {
    /**
     * The value is passed straight to the gateway, and nothing is cached here, so the written
     * state exists only on the server side.
     */
    override suspend fun setFavorite(
        itemId: String,
        value: Boolean,
    ) {
        try {
            apiClient.setFavorite(session, itemId, value)
        } catch (e: Throwable) {
            // Mapping 404 to NotFound lets callers tell a missing item apart from a failed
            // request.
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

    override suspend fun setPlayed(
        itemId: String,
        value: Boolean,
    ) {
        try {
            // The first failure is mapped and rethrown immediately, with no retry.
            apiClient.setPlayed(session, itemId, value)
        } catch (e: Throwable) {
            // Unrecognised Throwables, including runtime errors, fall through to Network with
            // their message or an empty string.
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
}
