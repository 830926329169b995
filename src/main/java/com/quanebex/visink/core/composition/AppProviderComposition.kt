/*
 * Bundles one provider's content factory and runtime services with its search, artwork and
 * playback components. Every component except those two defaults to an empty or unavailable
 * implementation, so a caller passes only what the provider supports. Construction throws
 * IllegalArgumentException when the content factory and runtime services report different provider
 * ids.
 */
package com.quanebex.visink.core.composition

import com.quanebex.visink.core.artwork.ArtworkRequestAuthorizer
import com.quanebex.visink.core.artwork.ArtworkResolver
import com.quanebex.visink.core.player.PlaybackProviderFactory
import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderRuntimeServices
import com.quanebex.visink.core.search.EmptySearchItemsProvider
import com.quanebex.visink.core.search.EmptySearchRecommendationsProvider
import com.quanebex.visink.core.search.EmptySearchServerCatalogProvider
import com.quanebex.visink.core.search.SearchItemsProvider
import com.quanebex.visink.core.search.SearchRecommendationsProvider
import com.quanebex.visink.core.search.SearchServerAccessCoordinator
import com.quanebex.visink.core.search.SearchServerCatalogProvider
import com.quanebex.visink.core.search.UnavailableSearchServerAccessCoordinator

data class AppProviderComposition(
    val contentFactory: ProviderContentFactory,
    val searchItems: SearchItemsProvider = EmptySearchItemsProvider,
    val searchRecommendations: SearchRecommendationsProvider = EmptySearchRecommendationsProvider,
    val searchServerCatalog:
        SearchServerCatalogProvider =
        EmptySearchServerCatalogProvider,
    val searchServerAccess: SearchServerAccessCoordinator =
        UnavailableSearchServerAccessCoordinator,
    val artworkResolver: ArtworkResolver = ArtworkResolver.Unavailable,
    val artworkRequestAuthorizer:
        ArtworkRequestAuthorizer =
        ArtworkRequestAuthorizer.Unavailable,
    val playbackFactory: PlaybackProviderFactory = PlaybackProviderFactory.Unavailable,
    val runtimeServices: ProviderRuntimeServices,
) {
    /**
     * Read from runtimeServices; once the init check passes it also equals
     * contentFactory.providerId.
     */
    val providerId: ProviderId = runtimeServices.providerId

    init {
        // copy() reruns this check, so a copy that replaces the content factory or runtime
        // services with one for another provider must replace both.
        require(contentFactory.providerId == runtimeServices.providerId) {
            "Content and runtime services must belong to the same provider."
        }
    }
}
