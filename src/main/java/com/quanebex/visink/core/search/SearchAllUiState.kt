/*
 * Screen state for search-all results, wrapping a SearchSnapshot whose query and sort it exposes,
 * plus server filter choices, per-filter counts, visible results and an optional pending
 * navigation effect.
 */
package com.quanebex.visink.core.search

data class SearchAllUiState(
    val phase: SearchAllPhase,
    val snapshot: SearchSnapshot,
    val selectedServer: SearchAllServerFilter = SearchAllServerFilter.All,
    val availableServerFilters: List<SearchAllServerFilter> = listOf(SearchAllServerFilter.All),
    val filterCounts: Map<SearchAllServerFilter, Int> = emptyMap(),
    val visibleResults: List<SearchResultItem> = emptyList(),
    val visibleServerCount: Int = 0,
    val latencyMs: Int? = null,
    val showLimitHint: Boolean = false,
    val routeEffect: SearchAllRouteEffect? = null,
) {
    val query: String get() = snapshot.query
    val sort: SearchSortOption get() = snapshot.sort
    val hasSnapshot: Boolean get() = snapshot.results.isNotEmpty()
    /**
     * Equals the visible result count only when showLimitHint is true, else null; e.g. 50 visible
     * results with the hint on gives 50.
     */
    val limitHintCount: Int?
        get() = visibleResults.size.takeIf { showLimitHint }

    /**
     * Filters absent from filterCounts count as zero.
     */
    fun countFor(filter: SearchAllServerFilter): Int = filterCounts[filter] ?: 0
}
