/*
 * Contract that fetches suggested result items for the given server connections, with a limit
 * passed in.
 */
package com.quanebex.visink.core.search

interface SearchRecommendationsProvider {
    suspend fun recommendations(
        servers: List<SearchServerConnectionInfo>,
        limit: Int,
    ): List<SearchResultItem>
}
