/*
 * Subset of search state for presentation; its defaults match SearchFlowUiState's, so a default
 * instance is idle, with a blank query and an empty relevance-sorted snapshot.
 */
package com.quanebex.visink.core.search

data class SearchPresentationState(
    val query: String = "",
    val queryScope: SearchQueryScope = SearchQueryScope.Name,
    val sort: SearchSortOption = SearchSortOption.Relevance,
    val snapshot: SearchSnapshot = SearchSnapshot(query = "", sort = SearchSortOption.Relevance, results = emptyList(), activeServers = emptyList()),
    val recommendations: List<SearchResultItem> = emptyList(),
    val phase: SearchFlowPhase = SearchFlowPhase.Idle,
    val error: SearchFlowError? = null,
)
