/*
 * Acts as a gateway with no provider behind it. authenticate and every fetch, search and favorite
 * call throw MainContentUnavailableException with the same message, and clearSession does nothing.
 * Being an object, it holds no state.
 */
package com.quanebex.visink.core.content

import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.provider.ProviderSessionIdentity

object UnavailableMainContentGateway : MainContentGateway {
    @Throws(MainContentUnavailableException::class)
    override suspend fun authenticate(request: MainContentAuthenticationRequest): ProviderSessionIdentity {
        throw MainContentUnavailableException("Provider content is unavailable.")
    }

    override fun clearSession() = Unit

    override suspend fun fetchLibraryItems(
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage = unavailable()

    override suspend fun fetchFavoriteItems(
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage = unavailable()

    override suspend fun fetchPersonItems(
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage = unavailable()

    override suspend fun search(query: String, limit: Int): List<ContentCard> = unavailable()

    override suspend fun setFavorite(itemId: String, isFavorite: Boolean) {
        // The explicit Unit type argument is needed because this statement gives T no expected
        // type to infer from.
        unavailable<Unit>()
    }

    /**
     * It is generic so that one helper can stand in for any return type; because it always throws,
     * no T is ever produced.
     */
    private fun <T> unavailable(): T {
        throw MainContentUnavailableException("Provider content is unavailable.")
    }
}
