/*
 * Holds search-all UI state as a StateFlow and rebuilds it through the companion derive function
 * whenever a snapshot arrives or a server filter is chosen. sync and reset always return the
 * filter to All, while selectServer keeps the current snapshot and changes only the filter.
 * Navigation requests sit in the state as a routeEffect until consumeRouteEffect clears it. Detail
 * access and server activation go through the injected SearchServerAccessCoordinator.
 */
package com.quanebex.visink.core.search

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SearchAllFlowState(
    private val serverAccessCoordinator: SearchServerAccessCoordinator,
    snapshot: SearchSnapshot = emptySearchAllSnapshot(),
) {
    /**
     * Derived with the All filter, so the state matches the constructor's snapshot before any sync
     * call.
     */
    private val _uiState = MutableStateFlow(
        derive(
            snapshot = snapshot,
            selectedServer = SearchAllServerFilter.All,
        ),
    )

    val uiState: StateFlow<SearchAllUiState> = _uiState.asStateFlow()

    /**
     * Rebuilds the whole state, so the selected filter resets to All and any pending routeEffect
     * is not carried over.
     */
    fun sync(snapshot: SearchSnapshot) {
        _uiState.value = derive(
            snapshot = snapshot,
            selectedServer = SearchAllServerFilter.All,
        )
    }

    fun reset() {
        sync(emptySearchAllSnapshot())
    }

    fun selectServer(filter: SearchAllServerFilter) {
        val current = _uiState.value
        // Ignores filters that the current snapshot doesn't offer, and repeats of the current
        // selection, so nothing is re-derived needlessly.
        if (filter !in current.availableServerFilters || filter == current.selectedServer) {
            return
        }
        _uiState.value = derive(
            snapshot = _uiState.value.snapshot,
            selectedServer = filter,
        )
    }

    fun openDetail(itemId: String) {
        val items = _uiState.value.visibleResults
        if (items.isEmpty()) {
            return
        }
        // Only visible items can be opened, so an id hidden by the server filter or absent from
        // the snapshot is silently ignored.
        if (items.none { it.id == itemId }) {
            return
        }
        _uiState.update { state ->
            state.copy(routeEffect = SearchAllRouteEffect.OpenDetail(itemId))
        }
    }

    fun requestBackToSearch() {
        requestRoute(SearchAllRouteEffect.BackToSearch)
    }

    fun requestHome() {
        requestRoute(SearchAllRouteEffect.OpenHome)
    }

    fun requestMine() {
        requestRoute(SearchAllRouteEffect.OpenMine)
    }

    fun requestAccount() {
        requestRoute(SearchAllRouteEffect.OpenAccount)
    }

    /**
     * Until this is called, the last requested route stays in the state. A newer request
     * overwrites it.
     */
    fun consumeRouteEffect() {
        _uiState.update { state -> state.copy(routeEffect = null) }
    }

    fun routingItem(itemId: String): SearchResultItem? =
        _uiState.value.visibleResults.firstOrNull { item -> item.id == itemId }

    /**
     * Returns null when the id isn't among the visible results.
     */
    suspend fun resolveDetail(itemId: String): SearchDetailAccessResolution? {
        val item = routingItem(itemId) ?: return null
        return resolveSearchDetailAccess(item, serverAccessCoordinator)
    }

    suspend fun activateServer(request: SearchServerAccessRequest): SearchServerActivationOutcome =
        serverAccessCoordinator.activate(request)

    suspend fun cancelServerAccess(request: SearchServerAccessRequest) {
        serverAccessCoordinator.cancel(request)
    }

    private fun requestRoute(effect: SearchAllRouteEffect) {
        _uiState.update { state -> state.copy(routeEffect = effect) }
    }

    companion object {
        fun derive(
            snapshot: SearchSnapshot,
            selectedServer: SearchAllServerFilter,
        ): SearchAllUiState {
            // Only the first MAX_SERVERS (5) active servers count, so seven active servers yield
            // All plus five server filters.
            val activeServers = snapshot.activeServers.take(SearchAggregationLimits.MAX_SERVERS)
            val activeServerSet = activeServers.toSet()
            // All always comes first, then one filter per kept server in snapshot order, named
            // from serverDisplayNames or, if missing, the raw id value.
            val availableFilters = listOf(SearchAllServerFilter.All) +
                activeServers.map { id ->
                    SearchAllServerFilter.Server(
                        id = id,
                        displayName = snapshot.serverDisplayNames[id] ?: id.value,
                    )
                }
            // A requested filter that isn't offered for this snapshot falls back to All.
            val effectiveFilter = selectedServer.takeIf { it in availableFilters }
                ?: SearchAllServerFilter.All
            // Results from servers past the cap are excluded even under All.
            val visibleResults = snapshot.results.filter { item ->
                item.server in activeServerSet && when (effectiveFilter) {
                    SearchAllServerFilter.All -> true
                    is SearchAllServerFilter.Server -> item.server == effectiveFilter.id
                }
            }
            // Counts prefer serverMatchCounts and fall back to counting loaded results. Example:
            // counts {A:12} plus three results from B give A=12, B=3 and All=15.
            val serverCounts = availableFilters.associateWith { filter ->
                when (filter) {
                    SearchAllServerFilter.All -> activeServers.sumOf { id ->
                        snapshot.serverMatchCounts[id] ?: snapshot.results.count { it.server == id }
                    }
                    is SearchAllServerFilter.Server -> {
                        snapshot.serverMatchCounts[filter.id]
                            ?: snapshot.results.count { it.server == filter.id }
                    }
                }
            }
            // Counts servers with matches, not matches. In the example above this is 2 under All,
            // and under a server filter it is 1 or 0.
            val totalMatches = when (effectiveFilter) {
                SearchAllServerFilter.All -> activeServers.count { id ->
                    (snapshot.serverMatchCounts[id] ?: snapshot.results.count { it.server == id }) > 0
                }
                is SearchAllServerFilter.Server -> {
                    if ((serverCounts[effectiveFilter] ?: 0) > 0) 1 else 0
                }
            }
            val latencyMs = when (effectiveFilter) {
                // The slowest latency across every entry in the map, including servers past the
                // cap. It is null when the map is empty.
                SearchAllServerFilter.All -> snapshot.serverLatencyMs.values.maxOrNull()
                is SearchAllServerFilter.Server -> snapshot.serverLatencyMs[effectiveFilter.id]
            }
            // Under All the hint shows if any server was truncated, otherwise only if the selected
            // one was.
            val hasTruncatedServers = when (effectiveFilter) {
                SearchAllServerFilter.All -> snapshot.truncatedServers.isNotEmpty()
                is SearchAllServerFilter.Server -> effectiveFilter.id in snapshot.truncatedServers
            }

            return SearchAllUiState(
                phase = if (snapshot.results.isEmpty()) {
                    SearchAllPhase.Empty
                } else {
                    SearchAllPhase.Ready
                },
                snapshot = snapshot,
                selectedServer = effectiveFilter,
                availableServerFilters = availableFilters,
                filterCounts = serverCounts,
                visibleResults = visibleResults,
                visibleServerCount = totalMatches,
                latencyMs = latencyMs,
                showLimitHint = hasTruncatedServers,
            )
        }
    }
}

/**
 * Blank query, Relevance sort and no results, used for the default initial state and by reset.
 */
internal fun emptySearchAllSnapshot(): SearchSnapshot = SearchSnapshot(
    query = "",
    sort = SearchSortOption.Relevance,
    results = emptyList(),
)
