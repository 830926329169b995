/*
 * Keeps the search screen's state in a StateFlow and coordinates result refreshes and idle
 * recommendation loads, both launched in the given scope. Callers change the query, query scope,
 * sort or scope preference; a blank query resets to Idle and may start recommendations, while an
 * active one goes through refreshResults, which joins or replaces one async refresh keyed by those
 * four values. Refreshes and recommendation loads each carry a generation counter guarded by its
 * own lock, and writes made after a suspension check it, so superseded work is dropped. Navigation
 * requests are posted as a routeEffect that stays set until consumeRouteEffect clears it.
 */
package com.quanebex.visink.core.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * When a restoration is given, its values take precedence over initialQuery, initialScope,
 * initialSort and initialSnapshot.
 */
internal class SearchFlowState(
    private val scope: CoroutineScope,
    private val searchProvider: SearchItemsProvider,
    private val recommendationsProvider: SearchRecommendationsProvider,
    private val serverCatalogProvider: SearchServerCatalogProvider,
    private val serverAccessCoordinator: SearchServerAccessCoordinator,
    private val recentQueriesStore: SearchRecentQueriesStore,
    private val scopePreferenceStore: SearchScopePreferenceStore,
    private val recommendationsTimeoutMillis: Long = DEFAULT_RECOMMENDATIONS_TIMEOUT_MILLIS,
    initialQuery: String = "",
    initialScope: SearchQueryScope = SearchQueryScope.Name,
    initialSort: SearchSortOption = SearchSortOption.Relevance,
    initialSnapshot: SearchSnapshot? = null,
    restoration: SearchPresentationState? = null,
) {
    /**
     * Read once here; later changes in the store reach the state only through
     * refreshScopePreferenceFromStore.
     */
    private val initialPreference = scopePreferenceStore.loadScopePreference()
    /**
     * Precedence is the restored snapshot, then initialSnapshot, then an empty snapshot built from
     * the restored or initial query and sort.
     */
    private val initialResults = restoration?.snapshot
        ?: initialSnapshot
        ?: SearchSnapshot(
            query = restoration?.query ?: initialQuery,
            sort = restoration?.sort ?: initialSort,
            results = emptyList(),
        )

    /**
     * Without a restored phase, a starting snapshot with results opens in Results and an empty one
     * opens in Idle; the scope preference always comes from the store, never from restoration.
     */
    private val _uiState = MutableStateFlow(
        SearchFlowUiState(
            phase = restoration?.phase
                ?: if (initialResults.results.isEmpty()) SearchFlowPhase.Idle else SearchFlowPhase.Results,
            query = restoration?.query ?: initialQuery,
            queryScope = restoration?.queryScope ?: initialScope,
            sort = restoration?.sort ?: initialSort,
            scopePreference = initialPreference,
            snapshot = initialResults,
            error = restoration?.error,
            recentQueries = normalizeRecents(recentQueriesStore.loadRecentQueries()),
            recommendations = restoration?.recommendations.orEmpty(),
        ),
    )

    val uiState: StateFlow<SearchFlowUiState> = _uiState.asStateFlow()

    private val refreshLock = Any()
    private val recommendationsLock = Any()
    /**
     * Bumped for each new refresh and on every invalidation; performRefresh compares its captured
     * value against this to find out whether it was superseded.
     */
    private var refreshGeneration = 0L
    /**
     * Key and job of the most recently started refresh, used to join duplicate requests; cleared
     * when that job completes or is invalidated.
     */
    private var activeRefresh: Pair<RefreshKey, Deferred<Unit>?>? = null
    private var recommendationsGeneration = 0L
    private var serverIdentity: String? = null
    /**
     * Distinguishes "never recorded" from a recorded null identity, so the first call to
     * rememberServerIdentity never reports a change.
     */
    private var hasRecordedServerIdentity = false
    private var recommendationsJob: Deferred<Unit>? = null
    /**
     * Set when a recommendation load starts, so idle entries don't reload; failures, empty results
     * and an empty server list set it back to false so a later entry retries.
     */
    private var didLoadRecommendations = restoration?.recommendations?.isNotEmpty() == true

    /**
     * Only edits the text and drops the stale snapshot; no search runs until commitQueryChange. A
     * non-blank query cancels a pending recommendation load but keeps any recommendations already
     * shown.
     */
    fun updateQuery(query: String) {
        if (_uiState.value.query == query) return
        invalidateRefresh()
        if (query.isNotBlank()) invalidateRecommendations(resetLoadedState = false)
        _uiState.update { current ->
            current.copy(
                phase = SearchFlowPhase.Idle,
                query = query,
                snapshot = SearchSnapshot(query, current.sort, emptyList()),
                error = null,
            )
        }
    }

    suspend fun commitQueryChange() {
        val current = _uiState.value
        // A blank query cancels any refresh, returns to Idle with an empty snapshot and loads
        // recommendations if none are loaded yet.
        if (current.query.isBlank()) {
            invalidateRefresh()
            _uiState.update { state ->
                state.copy(
                    phase = SearchFlowPhase.Idle,
                    snapshot = SearchSnapshot(state.query, state.sort, emptyList()),
                    error = null,
                )
            }
            loadRecommendationsIfNeeded()
            return
        }
        invalidateRecommendations(resetLoadedState = false)
        // The query is recorded among recents before the refresh starts, so it is kept even when
        // the search fails or is cancelled.
        persistRecent(current.query)
        refreshResults()
    }

    suspend fun setQueryScope(queryScope: SearchQueryScope) {
        if (_uiState.value.queryScope == queryScope) return
        // The new scope is stored even without an active query, so the next search uses it.
        _uiState.update { it.copy(queryScope = queryScope) }
        if (_uiState.value.hasActiveQuery) refreshResults()
    }

    /**
     * Unlike updateQuery, this also cancels recommendations for a blank query and goes straight to
     * a refresh.
     */
    suspend fun applyRecentQueryAndSearch(query: String) {
        invalidateRefresh()
        invalidateRecommendations(resetLoadedState = false)
        _uiState.update { current ->
            current.copy(
                phase = SearchFlowPhase.Idle,
                query = query,
                snapshot = SearchSnapshot(query, current.sort, emptyList()),
                error = null,
            )
        }
        persistRecent(query)
        refreshResults()
    }

    suspend fun setSort(sort: SearchSortOption) {
        if (_uiState.value.sort == sort) return
        _uiState.update { it.copy(sort = sort) }
        if (_uiState.value.hasActiveQuery) refreshResults()
    }

    suspend fun toggleScopePreference() {
        setScopePreference(
            if (_uiState.value.scopePreference == SearchScopePreference.Aggregated) {
                SearchScopePreference.CurrentServerOnly
            } else {
                SearchScopePreference.Aggregated
            },
        )
    }

    suspend fun setScopePreference(preference: SearchScopePreference) {
        if (_uiState.value.scopePreference == preference) return
        // A failed write leaves both the state and the results untouched.
        if (scopePreferenceStore.saveScopePreference(preference) is SearchScopePreferenceWriteResult.Failure) return
        _uiState.update { it.copy(scopePreference = preference) }
        if (_uiState.value.hasActiveQuery) refreshResults()
    }

    suspend fun refreshScopePreferenceFromStore() {
        val stored = scopePreferenceStore.loadScopePreference()
        if (_uiState.value.scopePreference == stored) return
        _uiState.update { it.copy(scopePreference = stored) }
        if (_uiState.value.hasActiveQuery) refreshResults()
    }

    /**
     * The snapshot records only query and sort, so a non-empty snapshot is reused even if the
     * query scope or scope preference differs from the current state.
     */
    suspend fun loadInitialResults() {
        val current = _uiState.value
        if (!current.hasActiveQuery) {
            loadRecommendationsIfNeeded()
            return
        }
        val hasMatchingSnapshot = current.snapshot.results.isNotEmpty() &&
            current.snapshot.query == current.query &&
            current.snapshot.sort == current.sort
        if (!hasMatchingSnapshot) refreshResults()
    }

    suspend fun retry() {
        refreshResults()
    }

    // Returns true when an earlier recorded identity is replaced by a different one.
    fun rememberServerIdentity(identity: String?): Boolean {
        // Example: a first call with null returns false; a later call with "a" returns true;
        // calling again with "a" returns false.
        val clearSessionContent = hasRecordedServerIdentity && serverIdentity != identity
        hasRecordedServerIdentity = true
        serverIdentity = identity
        return clearSessionContent
    }

    suspend fun applyCurrentServerIdentity(identity: String?): Boolean {
        // Computed before rememberServerIdentity, which overwrites serverIdentity. On the first
        // recording of a new identity, changed is true but no reset is reported, so only a running
        // recommendation load is restarted under the new identity.
        val changed = serverIdentity != identity
        val shouldResetSessionContent = rememberServerIdentity(identity)
        if (shouldResetSessionContent) {
            resetForIdentityChange()
            loadRecommendationsIfNeeded()
        } else if (changed && synchronized(recommendationsLock) { recommendationsJob != null }) {
            invalidateRecommendations(resetLoadedState = true)
            loadRecommendationsIfNeeded()
        }
        return shouldResetSessionContent
    }

    fun openSearchAll() {
        val current = _uiState.value
        // canOpenSearchAll gates the effect; the effect carries the current snapshot.
        if (current.canOpenSearchAll) {
            _uiState.update { it.copy(routeEffect = SearchRouteEffect.OpenSearchAll(current.snapshot)) }
        }
    }

    fun openDetail(itemId: String) {
        // Ids found in neither results nor recommendations are ignored.
        if (routingItem(itemId) == null) return
        _uiState.update { it.copy(routeEffect = SearchRouteEffect.OpenDetail(itemId)) }
    }

    fun requestHome() = requestRoute(SearchRouteEffect.OpenHome)

    fun requestMine() = requestRoute(SearchRouteEffect.OpenMine)

    fun requestAccount() = requestRoute(SearchRouteEffect.OpenAccount)

    fun requestLogin() = requestRoute(SearchRouteEffect.OpenLogin)

    fun consumeRouteEffect() {
        _uiState.update { it.copy(routeEffect = null) }
    }

    /**
     * Search results win over recommendations when both contain the same id.
     */
    fun routingItem(itemId: String): SearchResultItem? =
        _uiState.value.snapshot.results.find { it.id == itemId }
            ?: _uiState.value.recommendations.find { it.id == itemId }

    suspend fun resolveDetail(itemId: String): SearchDetailAccessResolution? {
        val item = routingItem(itemId) ?: return null
        return resolveSearchDetailAccess(item, serverAccessCoordinator)
    }

    suspend fun activateServer(
        request: SearchServerAccessRequest,
    ): SearchServerActivationOutcome = serverAccessCoordinator.activate(request)

    suspend fun cancelServerAccess(request: SearchServerAccessRequest) {
        serverAccessCoordinator.cancel(request)
    }

    /**
     * Cancels in-flight work and forgets loaded recommendations but leaves the query and results
     * in place.
     */
    fun clear() {
        invalidateRefresh()
        invalidateRecommendations(resetLoadedState = true)
    }

    private fun requestRoute(effect: SearchRouteEffect) {
        _uiState.update { it.copy(routeEffect = effect) }
    }

    private suspend fun refreshResults() {
        // The key is taken from the state at call time; state changes made while the refresh runs
        // make it stale through isCurrentRefresh.
        val current = _uiState.value
        val refreshKey = RefreshKey(current.query, current.queryScope, current.sort, current.scopePreference)
        // Join an in-flight refresh for the same key; otherwise cancel the stale one and start anew.
        val deferred = synchronized(refreshLock) {
            val active = activeRefresh?.takeIf { it.first == refreshKey }?.second?.takeIf { !it.isCompleted }
            if (active != null) return@synchronized active
            activeRefresh?.second?.cancel()
            val generation = refreshGeneration + 1
            refreshGeneration = generation
            // Runs in the class scope, not the caller's, so cancelling a waiting caller leaves the
            // refresh running for other joiners; a caller whose refresh is replaced gets
            // CancellationException from await.
            val next = scope.async { performRefresh(generation, refreshKey) }
            activeRefresh = refreshKey to next
            next
        }
        try {
            deferred.await()
        } finally {
            synchronized(refreshLock) {
                // Only the exact job this caller awaited is cleared, and only once finished; a
                // caller cancelled mid-wait leaves a still-running job available for joining.
                if (activeRefresh?.second === deferred && deferred.isCompleted) activeRefresh = null
            }
        }
    }

    private suspend fun performRefresh(
        generation: Long,
        key: RefreshKey,
    ) {
        // A blank key writes Idle only when it is still current; no servers are queried.
        if (key.query.isBlank()) {
            if (isCurrentRefresh(generation, key)) {
                _uiState.update {
                    it.copy(
                        phase = SearchFlowPhase.Idle,
                        snapshot = SearchSnapshot(key.query, key.sort, emptyList()),
                        error = null,
                    )
                }
            }
            return
        }
        // Loading is shown before any staleness check, since nothing has suspended yet.
        _uiState.update { it.copy(phase = SearchFlowPhase.Loading, error = null) }
        try {
            val servers = serverCatalogProvider.loadServers()
            // Each suspension point is followed by a staleness check, so a newer query, sort,
            // scope or preference discards this result.
            if (!isCurrentRefresh(generation, key)) return
            if (servers.isEmpty()) {
                _uiState.update {
                    it.copy(
                        phase = SearchFlowPhase.AuthenticationRequired,
                        snapshot = SearchSnapshot(key.query, key.sort, emptyList()),
                        error = SearchFlowError.NoServerConfigured,
                    )
                }
                return
            }
            val snapshot = searchProvider.search(
                SearchRequest(
                    query = key.query,
                    scope = key.scope,
                    sort = key.sort,
                    servers = servers,
                ),
            )
            if (!isCurrentRefresh(generation, key)) return
            val selectedCount = snapshot.activeServers.size
            val failedCount = snapshot.failedServers.size
            val authCount = snapshot.authRequiredServers.size
            val phase: SearchFlowPhase
            val error: SearchFlowError?
            when {
                failedCount > 0 && failedCount == selectedCount && authCount == failedCount -> {
                    phase = SearchFlowPhase.AuthenticationRequired
                    error = SearchFlowError.AuthenticationRequired
                }
                failedCount > 0 && failedCount == selectedCount -> {
                    phase = SearchFlowPhase.AllServersFailed
                    error = SearchFlowError.AllServersFailed
                }
                failedCount > 0 -> {
                    phase = SearchFlowPhase.PartialFailure
                    error = SearchFlowError.PartialFailure(snapshot.failedServers)
                }
                snapshot.results.isEmpty() -> {
                    phase = SearchFlowPhase.Empty
                    error = SearchFlowError.EmptyResults
                }
                else -> {
                    phase = SearchFlowPhase.Results
                    error = null
                }
            }
            _uiState.update { it.copy(phase = phase, snapshot = snapshot, error = error) }
        } catch (cancellation: CancellationException) {
            // Rethrown so a superseded refresh never writes an error state.
            throw cancellation
        } catch (_: SearchAuthenticationRequiredException) {
            if (!isCurrentRefresh(generation, key)) return
            _uiState.update {
                it.copy(
                    phase = SearchFlowPhase.AuthenticationRequired,
                    snapshot = SearchSnapshot(key.query, key.sort, emptyList()),
                    error = SearchFlowError.AuthenticationRequired,
                )
            }
        } catch (_: Throwable) {
            // Any other failure is reported as all servers failing, with the results cleared.
            if (!isCurrentRefresh(generation, key)) return
            _uiState.update {
                it.copy(
                    phase = SearchFlowPhase.AllServersFailed,
                    snapshot = SearchSnapshot(key.query, key.sort, emptyList()),
                    error = SearchFlowError.AllServersFailed,
                )
            }
        }
    }

    private suspend fun loadRecommendationsIfNeeded() {
        val launchIdentity = serverIdentity
        // A running load is joined; otherwise one is started only when nothing is loaded yet.
        val deferred = synchronized(recommendationsLock) {
            recommendationsJob?.takeIf { !it.isCompleted } ?: run {
                // Returns from the whole function, releasing the lock, when recommendations are
                // already loaded.
                if (didLoadRecommendations) return
                didLoadRecommendations = true
                val generation = recommendationsGeneration + 1
                recommendationsGeneration = generation
                val identity = serverIdentity
                scope.async { performRecommendationLoad(generation, identity) }.also {
                    recommendationsJob = it
                }
            }
        }
        try {
            deferred.await()
        } finally {
            synchronized(recommendationsLock) {
                if (recommendationsJob === deferred && deferred.isCompleted) {
                    recommendationsJob = null
                }
            }
            // The loading flag is cleared only if the server identity is unchanged since launch,
            // so a load for an old identity can't clear the flag of a newer one.
            if (isCurrentRecommendationLoad(launchIdentity)) {
                _uiState.update { it.copy(isLoadingRecommendations = false) }
            }
        }
    }

    private suspend fun performRecommendationLoad(
        generation: Long,
        identity: String?,
    ) {
        // Set without a staleness check; loadRecommendationsIfNeeded or invalidateRecommendations
        // clears it afterwards.
        _uiState.update { it.copy(isLoadingRecommendations = true) }
        try {
            val servers = serverCatalogProvider.loadServers()
            // An empty server list allows a later retry; a stale load just stops.
            if (!isCurrentRecommendationLoad(generation, identity) || servers.isEmpty()) {
                if (servers.isEmpty()) {
                    synchronized(recommendationsLock) { didLoadRecommendations = false }
                }
                return
            }
            // The timeout is raised to at least 1 ms, so 0 or a negative value becomes 1; a
            // timeout yields null, which becomes an empty list below.
            val recommendations = withTimeoutOrNull(
                recommendationsTimeoutMillis.coerceAtLeast(1L),
            ) {
                recommendationsProvider.recommendations(servers, RECOMMENDATION_LIMIT)
            }
            val boundedRecommendations = recommendations
                .orEmpty()
                .take(RECOMMENDATION_LIMIT)
            // Results are dropped if a query became active meanwhile; an empty result allows a
            // later retry.
            if (isCurrentRecommendationLoad(generation, identity) && !_uiState.value.hasActiveQuery) {
                _uiState.update { it.copy(recommendations = boundedRecommendations) }
                if (boundedRecommendations.isEmpty()) {
                    synchronized(recommendationsLock) { didLoadRecommendations = false }
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            // A failed load clears the loaded flag so that a later idle entry retries.
            synchronized(recommendationsLock) { didLoadRecommendations = false }
        }
    }

    private fun persistRecent(query: String) {
        // Blank queries are never recorded; the store is written before the state so both hold the
        // same list.
        val normalized = query.trim()
        if (normalized.isEmpty()) return
        val updated = updatedSearchRecentQueries(normalized, _uiState.value.recentQueries)
        recentQueriesStore.saveRecentQueries(updated)
        _uiState.update { it.copy(recentQueries = updated) }
    }

    /**
     * Returns the screen to its defaults and drops recommendations, results and any pending route
     * effect.
     */
    private fun resetForIdentityChange() {
        invalidateRefresh()
        invalidateRecommendations(resetLoadedState = true)
        _uiState.update { current ->
            current.copy(
                phase = SearchFlowPhase.Idle,
                query = "",
                queryScope = SearchQueryScope.Name,
                sort = SearchSortOption.Relevance,
                snapshot = SearchSnapshot("", SearchSortOption.Relevance, emptyList()),
                error = null,
                recommendations = emptyList(),
                isLoadingRecommendations = false,
                routeEffect = null,
            )
        }
    }

    private fun invalidateRefresh() {
        synchronized(refreshLock) {
            // Bumping the generation also invalidates a refresh that has already passed its last
            // check and is about to write.
            refreshGeneration += 1
            activeRefresh?.second?.cancel()
            activeRefresh = null
        }
    }

    private fun invalidateRecommendations(resetLoadedState: Boolean) {
        synchronized(recommendationsLock) {
            recommendationsGeneration += 1
            recommendationsJob?.cancel()
            recommendationsJob = null
            // Without a full reset, the flag is cleared only when nothing is shown, so a later
            // idle entry reloads only an empty list.
            if (resetLoadedState || _uiState.value.recommendations.isEmpty()) {
                didLoadRecommendations = false
            }
        }
        _uiState.update { current ->
            current.copy(
                recommendations = if (resetLoadedState) emptyList() else current.recommendations,
                isLoadingRecommendations = false,
            )
        }
    }

    private fun isCurrentRefresh(
        generation: Long,
        key: RefreshKey,
    ): Boolean = synchronized(refreshLock) {
        val current = _uiState.value
        // Both the generation and the fields must match; for example, editing the query while a
        // refresh runs makes that refresh stale before any invalidation.
        generation == refreshGeneration &&
            current.query == key.query &&
            current.queryScope == key.scope &&
            current.sort == key.sort &&
            current.scopePreference == key.preference
    }

    private fun isCurrentRecommendationLoad(
        generation: Long,
        identity: String?,
    ): Boolean = synchronized(recommendationsLock) {
        generation == recommendationsGeneration && serverIdentity == identity
    }

    /**
     * Ignores the generation and checks only the identity; used after a join, when the awaited
     * load may have been started by another caller.
     */
    private fun isCurrentRecommendationLoad(identity: String?): Boolean =
        synchronized(recommendationsLock) { serverIdentity == identity }

    /**
     * Identifies a refresh for joining and staleness checks; equal keys share one job.
     */
    private data class RefreshKey(
        val query: String,
        val scope: SearchQueryScope,
        val sort: SearchSortOption,
        val preference: SearchScopePreference,
    )

    companion object {
        /**
         * Default timeout for one recommendation request.
         */
        const val DEFAULT_RECOMMENDATIONS_TIMEOUT_MILLIS = 12_000L
        /**
         * Caps both the requested count and the stored list.
         */
        const val RECOMMENDATION_LIMIT = 6

        /**
         * Recents loaded from the store are cut to this many.
         */
        const val MAX_RECENT_QUERIES = 4

        /**
         * Trims, drops blank entries and removes case-insensitive duplicates, keeping the first
         * spelling. Example: [" a ", "A", "", "b"] becomes ["a", "b"].
         */
        private fun normalizeRecents(queries: List<String>): List<String> {
            val result = mutableListOf<String>()
            queries.map(String::trim)
                .filter(String::isNotEmpty)
                .forEach { query ->
                    if (result.none { it.equals(query, ignoreCase = true) }) result += query
                }
            return result.take(MAX_RECENT_QUERIES)
        }
    }
}
