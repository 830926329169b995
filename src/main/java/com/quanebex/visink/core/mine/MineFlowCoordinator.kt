/*
 * Holds the UI state for a personal "mine" screen with four sections: stats, continue watching,
 * recent items and favorite people. It exposes that state as a StateFlow. Each load first marks
 * its section as loading, fetches from the current providers, and merges the result through an
 * apply step. That step drops the result if providers were swapped meanwhile, then recomputes the
 * overall visual state. Item selections publish a one-shot route request that the UI must clear
 * with consumeRoute. Focus helpers choose a card to focus, checked against the current list sizes.
 */
package com.quanebex.visink.core.mine

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MineFlowCoordinator(
    private var providers: MineProviders,
    private val pageSize: Int = 12,
    private val episodeSeriesResolver: MineEpisodeSeriesResolver = MineEpisodeSeriesResolver { null },
) {
    private val _state = MutableStateFlow(MineUiState())
    val state: StateFlow<MineUiState> = _state.asStateFlow()

    // Bumped whenever providers change (or a new filter is picked) so that late results from older requests are dropped.
    private var contentGeneration = 0
    // Counts filter picks so that only the result of the newest selectRecentFilter call is
    // applied.
    private var filterGeneration = 0
    // Set by the UI and only returned while its index still fits the current lists. Cleared when
    // providers change.
    private var rememberedFocus: MineFocusTarget? = null

    // The generation bumps make every in-flight load discard its result, so the fresh empty state
    // cannot be overwritten by the old providers.
    fun attachProviders(providers: MineProviders) {
        this.providers = providers
        contentGeneration += 1
        filterGeneration += 1
        rememberedFocus = null
        _state.value = MineUiState()
    }

    // Replaces the whole state, rather than copying it, and runs the four fetches concurrently.
    // awaitAll returns only after every section has been applied or discarded. Fetch failures
    // become Results and do not cancel the siblings.
    suspend fun loadInitial() = coroutineScope {
        val generation = contentGeneration
        _state.update { MineUiState(visualState = MineVisualState.Loading, statsLoading = true, continueLoading = true, recentLoading = true, favoritePeopleLoading = true) }
        listOf(
            async { applyStats(generation, runMineCatching { providers.stats.fetchStats() }) },
            async { applyContinue(generation, runMineCatching { providers.continueWatching.fetchContinuePage(0, pageSize, false) }) },
            async { MineRecentFilter.All.let { f -> applyRecent(generation, f, runMineCatching { providers.recent.fetchRecentPage(f, 0, pageSize) }) } },
            async { applyFavoritePeople(generation, runMineCatching { providers.favoritePeople.fetchFavoritePeoplePage(0, pageSize, false) }) },
        ).awaitAll()
    }

    suspend fun selectRecentFilter(filter: MineRecentFilter) {
        // Reselecting the current filter skips the fetch unless the list is empty, so an empty or
        // failed filter can be retried.
        if (_state.value.selectedRecentFilter == filter && _state.value.recentItems.isNotEmpty()) return
        val filterGen = ++filterGeneration
        val genAtDispatch = contentGeneration
        _state.update { it.copy(visualState = MineVisualState.Loading, selectedRecentFilter = filter, recentLoading = true, recentError = null) }
        val result = runMineCatching { providers.recent.fetchRecentPage(filter, 0, pageSize) }
        // The result is applied only if neither the providers nor the filter changed during the
        // fetch. The filter check lets rapid switches A→B→A ignore the late B response.
        if (genAtDispatch == contentGeneration && filterGen == filterGeneration) applyRecent(genAtDispatch, filter, result)
    }

    // Unlike loadInitial, this keeps the other sections as they are and reloads only continue
    // watching, passing true as the third argument.
    suspend fun refreshContinueWatching() {
        val generation = contentGeneration
        _state.update { it.copy(visualState = MineVisualState.Loading, continueLoading = true, continueError = null) }
        applyContinue(generation, runMineCatching { providers.continueWatching.fetchContinuePage(0, pageSize, true) })
    }

    fun rememberFocus(target: MineFocusTarget?) { rememberedFocus = target }

    // Unknown ids are ignored. Otherwise the route carries the item's resume position.
    fun selectContinueItem(id: String) {
        val item = _state.value.continueItems.firstOrNull { it.id == id } ?: return
        emitRoute(MineRouteRequest.Player(item.id, item.resumePositionMs))
    }

    suspend fun selectRecentItem(id: String) {
        val item = _state.value.recentItems.firstOrNull { it.id == id } ?: return
        val seriesId = when (item.kind) {
            MineItemKind.Movie -> { emitRoute(MineRouteRequest.MovieDetail(item.id)); return }
            MineItemKind.Series -> { emitRoute(MineRouteRequest.ItemDetail(item.id)); return }
            // Prefers the item's own non-blank seriesId and only then asks the resolver. If both
            // give null or blank, no route is emitted. With the default resolver, an episode
            // without a seriesId does nothing.
            MineItemKind.Episode -> item.seriesId?.takeIf { it.isNotBlank() } ?: episodeSeriesResolver.resolveSeriesId(item.id).takeIf { !it.isNullOrBlank() }
        } ?: return
        emitRoute(MineRouteRequest.ItemDetail(seriesId))
    }

    fun selectFavoritePerson(id: String) {
        val person = _state.value.favoritePeople.firstOrNull { it.id == id } ?: return
        emitRoute(MineRouteRequest.PersonDetail(person.id, person.name))
    }

    fun consumeRoute() { _state.update { it.copy(routeRequest = null) } }
    fun getDefaultFocusTarget(): MineFocusTarget = defaultFocus(_state.value)
    // Example: a remembered RecentCard(5) with only 3 recent items fails validation and falls back
    // to the default target.
    fun getPreferredFocusTarget(): MineFocusTarget = rememberedFocus?.takeIf { isValidFocus(it, _state.value) } ?: getDefaultFocusTarget()

    private fun applyStats(generation: Int, result: Result<MineStats>) {
        if (generation != contentGeneration) return
        _state.update { current -> derive(current.copy(stats = result.getOrNull(), statsLoading = false, statsError = result.exceptionOrNull()?.safeMessage())) }
    }
    private fun applyContinue(generation: Int, result: Result<MineContinuePage>) {
        if (generation != contentGeneration) return
        val page = result.getOrNull()
        _state.update { current -> derive(current.copy(continueItems = page?.items.orEmpty(), continueTotalCount = page?.totalCount ?: 0, continueLoading = false, continueError = result.exceptionOrNull()?.safeMessage())) }
    }
    private fun applyRecent(generation: Int, filter: MineRecentFilter, result: Result<MineRecentPage>) {
        // The filter check also covers loadInitial's All request arriving after the user picked
        // another filter.
        if (generation != contentGeneration || _state.value.selectedRecentFilter != filter) return
        // Example of the failure path: with 5 loaded items, 2 of them movies, a failed Movie fetch
        // leaves those 2 movies with a total count of 2, and the old counts are kept.
        _state.update { current ->
            val page = result.getOrNull()
            // On failure, keep the already loaded items that match the filter.
            derive(current.copy(recentItems = page?.items ?: current.recentItems.filter { it.kind.matches(filter) }, recentTotalCount = page?.totalCount ?: current.recentItems.count { it.kind.matches(filter) }, recentCounts = page?.counts ?: current.recentCounts, recentLoading = false, recentError = result.exceptionOrNull()?.safeMessage()))
        }
    }
    private fun applyFavoritePeople(generation: Int, result: Result<MineFavoritePeoplePage>) {
        if (generation != contentGeneration) return
        val page = result.getOrNull()
        _state.update { current -> derive(current.copy(favoritePeople = page?.items.orEmpty(), favoritePeopleTotalCount = page?.totalCount ?: 0, favoritePeopleLoading = false, favoritePeopleError = result.exceptionOrNull()?.safeMessage())) }
    }
    // Overwrites any route the UI has not consumed yet.
    private fun emitRoute(route: MineRouteRequest) { _state.update { it.copy(routeRequest = route) } }

    // Precedence is loading, then error, then content, then empty. A single section error yields
    // PartialError even when other sections have items.
    private fun derive(state: MineUiState): MineUiState {
        val hasLoading = state.statsLoading || state.continueLoading || state.recentLoading || state.favoritePeopleLoading
        if (hasLoading) return state.copy(visualState = MineVisualState.Loading)
        val hasError = listOf(state.statsError, state.continueError, state.recentError, state.favoritePeopleError).any { it != null }
        val hasContent = state.continueItems.isNotEmpty() || state.recentItems.isNotEmpty() || state.favoritePeople.isNotEmpty()
        return state.copy(visualState = when { hasError -> MineVisualState.PartialError; hasContent -> MineVisualState.Loaded; else -> MineVisualState.Empty })
    }

    // Falls back section by section in screen order, ending on the nav entry when every list is
    // empty.
    private fun defaultFocus(state: MineUiState): MineFocusTarget = when {
        state.continueItems.isNotEmpty() -> MineFocusTarget.ContinueCard(0)
        state.recentItems.isNotEmpty() -> MineFocusTarget.RecentCard(0)
        state.favoritePeople.isNotEmpty() -> MineFocusTarget.FavoritePerson(0)
        else -> MineFocusTarget.NavMine
    }
    // NavMine and RecentFilter targets are always valid; index targets must lie within their
    // current list.
    private fun isValidFocus(target: MineFocusTarget, state: MineUiState): Boolean = when (target) {
        MineFocusTarget.NavMine -> true
        is MineFocusTarget.ContinueCard -> target.index in state.continueItems.indices
        is MineFocusTarget.RecentCard -> target.index in state.recentItems.indices
        is MineFocusTarget.FavoritePerson -> target.index in state.favoritePeople.indices
        is MineFocusTarget.RecentFilter -> true
    }
    private fun MineItemKind.matches(filter: MineRecentFilter): Boolean = when (filter) {
        MineRecentFilter.All -> true; MineRecentFilter.Movie -> this == MineItemKind.Movie; MineRecentFilter.Series -> this == MineItemKind.Series; MineRecentFilter.Episode -> this == MineItemKind.Episode
    }
    // Only the exception's class name is exposed, never its message. The fallback covers classes
    // without a simple name, such as anonymous ones.
    private fun Throwable.safeMessage(): String = this::class.simpleName ?: "MineProviderError"
    // Cancellation is rethrown so that a cancelled scope stops instead of being recorded as a
    // section error.
    private suspend fun <T> runMineCatching(block: suspend () -> T): Result<T> = try { Result.success(block()) } catch (c: CancellationException) { throw c } catch (t: Throwable) { Result.failure(t) }
}
