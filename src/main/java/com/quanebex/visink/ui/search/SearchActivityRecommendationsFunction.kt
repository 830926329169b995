/*
 * Wraps a SearchRecommendationsProvider as a two-argument suspending function, so code taking a
 * function type, like the override fallback, can call it.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchRecommendationsProvider
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerConnectionInfo

internal class SearchActivityRecommendationsFunction(
    private val provider: SearchRecommendationsProvider,
) : suspend (
        List<SearchServerConnectionInfo>,
        Int,
    ) -> List<SearchResultItem> {
    override suspend operator fun invoke(servers: List<SearchServerConnectionInfo>, limit: Int): List<SearchResultItem> {
        // Servers and limit pass through unchanged; the provider applies the limit.
        return provider.recommendations(servers = servers, limit = limit)
    }
}
