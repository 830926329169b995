/*
 * Returns no recommendations, whatever servers and limit are passed in.
 */
package com.quanebex.visink.core.search

object EmptySearchRecommendationsProvider : SearchRecommendationsProvider {
    override suspend fun recommendations(
        servers: List<SearchServerConnectionInfo>,
        limit: Int,
    ): List<SearchResultItem> = emptyList()
}
