package com.quanebex.visink.core.library

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The library screen's flow: pages one folder through [provider], enriches the loaded cards in
 * [scope], and keeps filter, facet, sort, overlay and route state. Meant to be used from one thread.
 */
class LibraryFlowState(
    private val scope: CoroutineScope,
    libraryId: String,
    libraryTitle: String,
    private val provider: LibraryItemsProvider,
    private val errorMessage: (Throwable) -> String,
    private val isCatchAllCollection: Boolean,
    private val listsCollectionItems: Boolean,
    private val onSessionExpired: () -> Unit,
    private val config: LibraryFlowConfig = LibraryFlowConfig(),
) {
    private val state = MutableStateFlow(
        LibraryFlowUiState(libraryId, libraryTitle, provider.capabilities.normalized()),
    )
    val uiState: StateFlow<LibraryFlowUiState> = state.asStateFlow()

    // Bumped by every reload, so results of an older query are dropped.
    private var generation = 0
    private var isPageLoading = false
    private var enrichment = Job(scope.coroutineContext[Job])
    private val enrichmentPermits = Semaphore(config.enrichmentConcurrency)

    suspend fun loadInitialContent() = reload()

    suspend fun retry() = reload()

    suspend fun onItemFocused(position: Int) = loadMoreIfNeeded(position)

    /** Loads the next page once [position] is within prefetchAhead of the loaded end. */
    suspend fun loadMoreIfNeeded(position: Int) {
        val current = state.value
        if (isPageLoading || current.phase != LibraryFlowPhase.Loaded || !current.hasMore) return
        if (position < current.items.size - config.prefetchAhead) return
        loadPage(generation, current.items.size)
    }

    suspend fun selectFilter(filter: LibraryContentFilter) {
        if (state.value.selectedFilter == filter) return
        state.update { it.copy(selectedFilter = filter) }
        reload()
    }

    suspend fun selectFacet(selection: LibraryFacetSelection) {
        if (state.value.selectedFacets[selection.kind] == selection) return
        state.update { it.copy(selectedFacets = it.selectedFacets + (selection.kind to selection)) }
        reload()
    }

    suspend fun clearFacet(kind: LibraryFacetKind) {
        if (kind !in state.value.selectedFacets) return
        state.update { it.copy(selectedFacets = it.selectedFacets - kind) }
        reload()
    }

    /** A new sort starts in its own default direction. */
    suspend fun selectSort(option: LibrarySortOption) {
        if (state.value.sort == option) return
        state.update { it.copy(sort = option, sortDirection = option.defaultDirection) }
        reload()
    }

    suspend fun selectSortDirection(direction: LibrarySortDirection) {
        if (state.value.sortDirection == direction) return
        state.update { it.copy(sortDirection = direction) }
        reload()
    }

    /** Each facet's options are listed under the other facets' selections; failed groups are left out. */
    suspend fun loadFilterGroups() {
        val current = state.value
        val gen = generation
        state.update { it.copy(isLoadingFilterGroups = true) }
        val groups = try {
            provider.fetchFilterGroups(
                LibraryFilterGroupsRequest(
                    folderId = current.folderId,
                    filter = current.selectedFilter,
                    facetSelections = current.selectedFacets.values.toList(),
                    containsCollections = isCatchAllCollection,
                    listsCollectionItems = listsCollectionItems,
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (error is LibraryAuthenticationFailure) onSessionExpired()
            emptyList()
        }
        val order = current.capabilities.facetKinds.withIndex().associate { it.value to it.index }
        state.update {
            it.copy(
                filterGroups = if (gen == generation) groups.sortedWith(FilterGroupOrdering(order)) else it.filterGroups,
                isLoadingFilterGroups = false,
            )
        }
    }

    fun openSortOverlay() {
        state.update { it.copy(overlay = LibraryOverlay.Sort) }
    }

    fun openFacetOverlay(kind: LibraryFacetKind) {
        state.update { it.copy(overlay = LibraryOverlay.Facet(kind)) }
    }

    fun closeOverlay() {
        state.update { it.copy(overlay = null) }
    }

    /** Persons and unknown kinds open nothing; an episode opens its series. */
    fun selectItem(itemId: String) {
        val item = state.value.items.firstOrNull { it.id == itemId } ?: return
        val route = when (item.kind) {
            LibraryMediaKind.Movie -> LibraryRouteEffect.OpenMovieDetail(item.id)
            LibraryMediaKind.Series -> LibraryRouteEffect.OpenSeriesDetail(item.id)
            LibraryMediaKind.Episode -> item.seriesId?.let { LibraryRouteEffect.OpenSeriesDetail(it) }
            LibraryMediaKind.Collection -> LibraryRouteEffect.OpenCollection(item.id, item.title)
            LibraryMediaKind.Person, LibraryMediaKind.Unknown -> null
        } ?: return
        state.update { it.copy(routeEffect = route) }
    }

    fun consumeRouteEffect() {
        state.update { it.copy(routeEffect = null) }
    }

    private suspend fun reload() {
        val gen = ++generation
        enrichment.cancel()
        enrichment = Job(scope.coroutineContext[Job])
        state.update {
            it.copy(
                phase = LibraryFlowPhase.Loading,
                items = emptyList(),
                totalCount = 0,
                filterGroups = emptyList(),
                fieldError = null,
            )
        }
        loadPage(gen, 0)
    }

    private suspend fun loadPage(gen: Int, startIndex: Int) {
        val current = state.value
        isPageLoading = true
        val page = try {
            provider.fetchPage(
                LibraryPageRequest(
                    folderId = current.folderId,
                    folderTitle = current.folderTitle,
                    startIndex = startIndex,
                    limit = config.pageSize,
                    sort = current.sort,
                    sortDirection = current.sortDirection,
                    filter = current.selectedFilter,
                    facetSelections = current.selectedFacets.values.toList(),
                    containsCollections = isCatchAllCollection,
                    listsCollectionItems = listsCollectionItems,
                ),
            )
        } catch (error: CancellationException) {
            if (gen == generation) isPageLoading = false
            throw error
        } catch (error: Throwable) {
            if (gen != generation) return
            isPageLoading = false
            if (error is LibraryAuthenticationFailure) {
                onSessionExpired()
                return
            }
            // A failed later page keeps the loaded items; the next focus move retries it.
            if (startIndex == 0) {
                state.update { it.copy(phase = LibraryFlowPhase.Error, fieldError = errorMessage(error)) }
            }
            return
        }
        if (gen != generation) return
        isPageLoading = false
        val known = current.items.mapTo(HashSet()) { it.id }
        val added = page.items.filter { known.add(it.id) }
        state.update {
            val items = it.items + added
            it.copy(
                phase = if (items.isEmpty()) LibraryFlowPhase.Empty else LibraryFlowPhase.Loaded,
                items = items,
                totalCount = maxOf(page.totalCount, items.size),
                fieldError = null,
                atmosphereBackgroundArtwork = it.atmosphereBackgroundArtwork
                    ?: items.firstNotNullOfOrNull { item -> item.landscapeArtwork },
            )
        }
        enrich(gen, added)
    }

    private fun enrich(gen: Int, items: List<LibraryItem>) {
        items.chunked(provider.enrichmentBatchSize.coerceAtLeast(1)).forEach { batch ->
            scope.launch(enrichment) {
                val enriched = enrichmentPermits.withPermit {
                    try {
                        provider.enrichItems(batch)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        if (error is LibraryAuthenticationFailure) onSessionExpired()
                        emptyList()
                    }
                }
                if (gen != generation || enriched.isEmpty()) return@launch
                val byId = enriched.associateBy { it.id }
                state.update { it.copy(items = it.items.map { item -> byId[item.id] ?: item }) }
            }
        }
    }
}
