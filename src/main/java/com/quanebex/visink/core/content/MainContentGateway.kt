/*
 * Declares the provider-content contract. authenticate turns a request into a
 * ProviderSessionIdentity and clearSession drops that session. The remaining suspend calls page
 * through library, favorite and person items, search for cards, or toggle a favorite.
 */
package com.quanebex.visink.core.content

import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.provider.ProviderSessionIdentity

interface MainContentGateway {
    @Throws(MainContentUnavailableException::class)
    suspend fun authenticate(request: MainContentAuthenticationRequest): ProviderSessionIdentity

    fun clearSession()

    suspend fun fetchLibraryItems(
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage

    suspend fun fetchFavoriteItems(
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage

    suspend fun fetchPersonItems(
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage

    suspend fun search(query: String, limit: Int): List<ContentCard>

    suspend fun setFavorite(itemId: String, isFavorite: Boolean)
}
