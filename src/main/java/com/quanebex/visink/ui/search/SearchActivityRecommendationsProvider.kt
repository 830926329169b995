/*
 * Provides recommendations by passing servers and limit to SearchAcceptanceOverrides along with a
 * fallback built from the composition's searchRecommendations provider, which the override layer
 * may call instead of supplying its own results.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.composition.AppProviderComposition
import com.quanebex.visink.core.search.SearchRecommendationsProvider
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerConnectionInfo

internal class SearchActivityRecommendationsProvider(
    private val composition: AppProviderComposition,
) : SearchRecommendationsProvider {
    override suspend fun recommendations(
        servers: List<SearchServerConnectionInfo>,
        limit: Int,
    ): List<SearchResultItem> {
        // The fallback wrapper is built anew on each call from composition.searchRecommendations,
        // so this class keeps only the composition.
        return SearchAcceptanceOverrides.recommendations(
            servers = servers,
            limit = limit,
            fallback = SearchActivityRecommendationsFunction(composition.searchRecommendations),
        )
    }
}
