/*
 * Adapts an Emby transport to the app's MainContentGateway contract. authenticate and clearSession
 * pass straight through to the transport. Every content call (browse, favorites, person items,
 * search, favorite toggle) goes through withCurrentSession. That helper asks the transport for its
 * saved session before each request, so these calls succeed only while loadSavedSession returns a
 * session. Missing or expired sessions surface as MainContentSessionExpiredException.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.content.MainContentAuthenticationRequest
import com.quanebex.visink.core.content.MainContentGateway
import com.quanebex.visink.core.content.MainContentSessionExpiredException
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.provider.ProviderSessionIdentity

class EmbyMainContentGateway(
    private val transport: EmbyMainContentTransport
) : MainContentGateway {

    override suspend fun authenticate(request: MainContentAuthenticationRequest): ProviderSessionIdentity {
        val session = transport.authenticate(
            serverUrls = request.serverUrls,
            username = request.username,
            password = request.password
        )
        return session.toProviderSessionIdentity()
    }

    override fun clearSession() {
        transport.clearSession()
    }

    override suspend fun fetchLibraryItems(
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage =
        withCurrentSession { session ->
            transport.fetchLibraryItems(session, parentId, startIndex, limit, settings)
        }

    override suspend fun fetchFavoriteItems(
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage =
        withCurrentSession { session ->
            transport.fetchFavoriteItems(session, startIndex, limit, settings)
        }

    override suspend fun fetchPersonItems(
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage =
        withCurrentSession { session ->
            transport.fetchPersonItems(session, personId, startIndex, limit, settings)
        }

    /**
     * Search has no start index, so it returns at most one list of hint cards rather than a
     * ContentItemsPage.
     */
    override suspend fun search(query: String, limit: Int): List<ContentCard> =
        withCurrentSession { session ->
            transport.searchHints(session, query, limit)
        }

    /**
     * The block's result is Unit here, so only the session check and any thrown exception matter
     * to callers.
     */
    override suspend fun setFavorite(itemId: String, isFavorite: Boolean) {
        withCurrentSession { session ->
            transport.setFavorite(session, itemId, isFavorite)
        }
    }

    // Runs the block with the saved session and maps transport expiry to the gateway's exception.
    private suspend fun <T> withCurrentSession(block: suspend (EmbySession) -> T): T {
        // The session is reloaded on every call rather than cached, so a clearSession or
        // re-authentication takes effect on the very next request.
        val session = transport.loadSavedSession()
            ?: throw MainContentSessionExpiredException("No authenticated provider session.")
        // Only SessionExpiredException is translated; any other failure from the block propagates
        // unchanged.
        return try {
            block(session)
        } catch (error: SessionExpiredException) {
            // Falls back to a fixed message when the transport's exception has none, and keeps the
            // original as the cause.
            throw MainContentSessionExpiredException(
                error.message ?: "Provider session expired.",
                error
            )
        }
    }

}
