/*
 * Declares the Emby-side operations that EmbyMainContentGateway delegates to. The transport owns
 * session storage, exposed through loadSavedSession and clearSession. Each data call takes the
 * session explicitly, so the caller loads it first and passes it back in.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings

interface EmbyMainContentTransport {
    suspend fun authenticate(
        serverUrls: List<String>,
        username: String,
        password: String
    ): EmbySession

    /**
     * A null result means no saved session, which the gateway reports as an expired session.
     */
    fun loadSavedSession(): EmbySession?

    fun clearSession()

    suspend fun fetchFavoriteItems(
        session: EmbySession,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage

    /**
     * includeItemTypes defaults to null, and the gateway never passes it, so gateway browsing
     * always uses that default.
     */
    suspend fun fetchLibraryItems(
        session: EmbySession,
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
        includeItemTypes: String? = null
    ): ContentItemsPage

    suspend fun fetchPersonItems(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage

    /**
     * Returns a plain list without paging metadata, unlike the three fetch methods.
     */
    suspend fun searchHints(
        session: EmbySession,
        query: String,
        limit: Int
    ): List<ContentCard>

    suspend fun setFavorite(
        session: EmbySession,
        itemId: String,
        isFavorite: Boolean
    )
}
