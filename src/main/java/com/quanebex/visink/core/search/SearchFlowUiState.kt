/*
 * Holds the whole search screen state and derives display values from its snapshot: a loading
 * flag, a preview, result totals and a per-server breakdown. toPresentation copies only the fields
 * a presentation needs, leaving out recent queries, scope preference, the recommendation loading
 * flag and the route effect.
 */
package com.quanebex.visink.core.search

data class SearchFlowUiState(
    val phase: SearchFlowPhase = SearchFlowPhase.Idle,
    val query: String = "",
    val queryScope: SearchQueryScope = SearchQueryScope.Name,
    val sort: SearchSortOption = SearchSortOption.Relevance,
    val scopePreference: SearchScopePreference = SearchScopePreference.CurrentServerOnly,
    val snapshot: SearchSnapshot = SearchSnapshot(query = "", sort = SearchSortOption.Relevance, results = emptyList(), activeServers = emptyList()),
    val error: SearchFlowError? = null,
    val recentQueries: List<String> = emptyList(),
    val recommendations: List<SearchResultItem> = emptyList(),
    val isLoadingRecommendations: Boolean = false,
    val routeEffect: SearchRouteEffect? = null,
) {
    val isLoading: Boolean
        get() = phase == SearchFlowPhase.Loading

    val hasActiveQuery: Boolean
        get() = query.isNotBlank()

    /**
     * First six results in snapshot order, or fewer if fewer are loaded.
     */
    val previewResults: List<SearchResultItem>
        get() = snapshot.results.take(6)

    // Per-server totals win when present; otherwise fall back to the loaded results.
    val resultCount: Int
        get() = snapshot.serverMatchCounts.values.sum().takeIf { snapshot.serverMatchCounts.isNotEmpty() }
            ?: snapshot.results.size

    val serverCount: Int
        get() = snapshot.activeServers.size

    val canOpenSearchAll: Boolean
        get() = snapshot.results.isNotEmpty()

    /**
     * True only for a blank query, while recommendations load or once any exist.
     */
    val showsRecommendations: Boolean
        get() = !hasActiveQuery && (isLoadingRecommendations || recommendations.isNotEmpty())

    /**
     * One entry per active server, in activeServers order; a server with no match count gets the
     * number of its loaded results, so two loaded results and no count gives 2.
     */
    val serverBreakdown: List<SearchServerBreakdown>
        get() = snapshot.activeServers.map { serverId ->
            SearchServerBreakdown(
                server = serverId,
                displayName = snapshot.serverDisplayNames[serverId] ?: serverId.value,
                count = snapshot.serverMatchCounts[serverId]
                    ?: snapshot.results.count { it.server == serverId },
            )
        }

    fun toPresentation(): SearchPresentationState = SearchPresentationState(
        query = query,
        queryScope = queryScope,
        sort = sort,
        snapshot = snapshot,
        recommendations = recommendations,
        phase = phase,
        error = error,
    )
}
