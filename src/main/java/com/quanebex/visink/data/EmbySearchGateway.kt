/*
 * Gateway contract for fetching Emby search and recommendation result pages for a session.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.search.SearchQueryScope
import com.quanebex.visink.core.search.SearchSortOption

interface EmbySearchGateway {
    suspend fun fetchSearchPage(
        session: EmbySession,
        query: String,
        scope: SearchQueryScope,
        sort: SearchSortOption,
        limit: Int
    ): EmbySearchPage

    /**
     * By default this returns an empty, non-truncated page, so implementations may skip
     * recommendations.
     */
    suspend fun fetchRecommendationsPage(session: EmbySession, limit: Int): EmbySearchPage =
        EmbySearchPage(emptyList(), 0, isTruncated = false)
}
