package com.quanebex.visink.core.library

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives one library page: pages items through the provider, reloads from the first page when the
 * filter, facets or sort change, enriches loaded items in the background and turns item picks into
 * route effects. An authentication failure calls onSessionExpired.
 */
class LibraryFlowState(
    private val scope: CoroutineScope,
    libraryId: String,
    libraryTitle: String,
    private val provider: LibraryItemsProvider,
    private val errorMessage: (Throwable) -> String,
    private val isCatchAllCollection: Boolean = false,
    private val listsCollectionItems: Boolean = false,
    private val onSessionExpired: () -> Unit = {},
    private val config: LibraryFlowConfig = LibraryFlowConfig(),
) {
    private val _uiState = MutableStateFlow(
        LibraryFlowUiState(
            folderId = libraryId,
            folderTitle = libraryTitle,
            capabilities = provider.capabilities.normalized(),
        ),
    )
    val uiState: StateFlow<LibraryFlowUiState> = _uiState.asStateFlow()

    // Bumped by every reload, so pages and enrichments of an older query are dropped.
    private var generation = 0
    private var isLoadingMore = false
    private var enrichmentJob = Job(scope.coroutineContext[Job])

    suspend fun loadInitialContent() = reload()

    suspend fun retry() = reload()

    suspend fun onItemFocused(position: Int) {
        val item = _uiState.value.items.getOrNull(position) ?: return
        val artwork = item.landscapeArtwork ?: item.posterArtwork
        if (artwork != null) _uiState.update { it.copy(atmosphereBackgroundArtwork = artwork) }
        loadMoreIfNeeded(position)
    }

    /** Loads the next page once the position is within prefetchAhead of the loaded end. */
    suspend fun loadMoreIfNeeded(position: Int) {
        val state = _uiState.value
        if (isLoadingMore || state.phase != LibraryFlowPhase.Loaded || !state.hasMore) return
        if (position < state.items.size - config.prefetchAhead) return
        val requestGeneration = generation
        isLoadingMore = true
        try {
            val page = fetchPage(state.items.size)
            if (requestGeneration != generation) return
            _uiState.update { it.copy(items = it.items + page.items, totalCount = page.totalCount) }
            enrich(page.items, requestGeneration)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // The loaded items stay; a later focus tries the same page again.
            if (error is LibraryAuthenticationFailure) onSessionExpired()
        } finally {
            if (requestGeneration == generation) isLoadingMore = false
        }
    }

    suspend fun selectFilter(filter: LibraryContentFilter) {
        if (filter == _uiState.value.selectedFilter) return
        _uiState.update { it.copy(selectedFilter = filter) }
        reload()
    }

    suspend fun selectFacet(selection: LibraryFacetSelection) {
        if (_uiState.value.selectedFacets[selection.kind] == selection) return
        _uiState.update { it.copy(selectedFacets = it.selectedFacets + (selection.kind to selection)) }
        reload()
    }

    suspend fun clearFacet(kind: LibraryFacetKind) {
        if (kind !in _uiState.value.selectedFacets) return
        _uiState.update { it.copy(selectedFacets = it.selectedFacets - kind) }
        reload()
    }

    /** A new sort starts in its own default direction. */
    suspend fun selectSort(option: LibrarySortOption) {
        if (option == _uiState.value.sort) return
        _uiState.update { it.copy(sort = option, sortDirection = option.defaultDirection) }
        reload()
    }

    suspend fun selectSortDirection(direction: LibrarySortDirection) {
        if (direction == _uiState.value.sortDirection) return
        _uiState.update { it.copy(sortDirection = direction) }
        reload()
    }

    /** Groups are read for the current filter and facets; a failure leaves no groups. */
    suspend fun loadFilterGroups() {
        val state = _uiState.value
        if (state.capabilities.facetKinds.isEmpty()) return
        _uiState.update { it.copy(isLoadingFilterGroups = true) }
        val ranks = state.capabilities.facetKinds.withIndex().associate { (index, kind) -> kind to index }
        val groups = try {
            provider.fetchFilterGroups(
                LibraryFilterGroupsRequest(
                    folderId = state.folderId,
                    filter = state.selectedFilter,
                    facetSelections = state.selectedFacets.values.toList(),
                    containsCollections = isCatchAllCollection,
                    listsCollectionItems = listsCollectionItems,
                ),
            ).sortedWith(FilterGroupOrdering(ranks))
        } catch (error: CancellationException) {
            _uiState.update { it.copy(isLoadingFilterGroups = false) }
            throw error
        } catch (error: Throwable) {
            if (error is LibraryAuthenticationFailure) onSessionExpired()
            emptyList()
        }
        _uiState.update { it.copy(filterGroups = groups, isLoadingFilterGroups = false) }
    }

    fun openSortOverlay() {
        _uiState.update { it.copy(overlay = LibraryOverlay.Sort) }
    }

    fun openFacetOverlay(kind: LibraryFacetKind) {
        _uiState.update { it.copy(overlay = LibraryOverlay.Facet(kind)) }
    }

    fun closeOverlay() {
        _uiState.update { it.copy(overlay = null) }
    }

    /** Episodes open their series; people and unknown kinds open nothing. */
    fun selectItem(itemId: String) {
        val state = _uiState.value
        val item = state.indexOf(itemId)?.let(state.items::get) ?: return
        val effect = when (item.kind) {
            LibraryMediaKind.Movie -> LibraryRouteEffect.OpenMovieDetail(item.id)
            LibraryMediaKind.Series -> LibraryRouteEffect.OpenSeriesDetail(item.id)
            LibraryMediaKind.Episode -> item.seriesId?.takeIf { it.isNotBlank() }
                ?.let { LibraryRouteEffect.OpenSeriesDetail(it) }
            LibraryMediaKind.Collection -> LibraryRouteEffect.OpenCollection(item.id, item.title)
            LibraryMediaKind.Person, LibraryMediaKind.Unknown -> null
        } ?: return
        _uiState.update { it.copy(routeEffect = effect) }
    }

    fun consumeRouteEffect() {
        _uiState.update { it.copy(routeEffect = null) }
    }

    private suspend fun reload() {
        val requestGeneration = ++generation
        isLoadingMore = false
        enrichmentJob.cancel()
        enrichmentJob = Job(scope.coroutineContext[Job])
        _uiState.update {
            it.copy(phase = LibraryFlowPhase.Loading, items = emptyList(), totalCount = 0, fieldError = null)
        }
        try {
            val page = fetchPage(0)
            if (requestGeneration != generation) return
            _uiState.update {
                it.copy(
                    phase = if (page.items.isEmpty()) LibraryFlowPhase.Empty else LibraryFlowPhase.Loaded,
                    items = page.items,
                    totalCount = page.totalCount,
                    atmosphereBackgroundArtwork = it.atmosphereBackgroundArtwork
                        ?: page.items.firstOrNull()?.let { item -> item.landscapeArtwork ?: item.posterArtwork },
                )
            }
            enrich(page.items, requestGeneration)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (requestGeneration != generation) return
            _uiState.update { it.copy(phase = LibraryFlowPhase.Error, fieldError = errorMessage(error)) }
            if (error is LibraryAuthenticationFailure) onSessionExpired()
        }
    }

    private suspend fun fetchPage(startIndex: Int): LibraryPage {
        val state = _uiState.value
        return provider.fetchPage(
            LibraryPageRequest(
                folderId = state.folderId,
                folderTitle = state.folderTitle,
                startIndex = startIndex,
                limit = config.pageSize,
                sort = state.sort,
                sortDirection = state.sortDirection,
                filter = state.selectedFilter,
                facetSelections = state.selectedFacets.values.toList(),
                containsCollections = isCatchAllCollection,
                listsCollectionItems = listsCollectionItems,
            ),
        )
    }

    /**
     * Runs enrichItems in batches of the provider's size, enrichmentConcurrency batches at a time,
     * and swaps each enriched item in by id. Failures other than authentication are ignored.
     */
    private fun enrich(items: List<LibraryItem>, requestGeneration: Int) {
        if (items.isEmpty()) return
        scope.launch(enrichmentJob) {
            try {
                items.chunked(provider.enrichmentBatchSize.coerceAtLeast(1))
                    .chunked(config.enrichmentConcurrency)
                    .forEach { batches ->
                        val enriched = coroutineScope {
                            batches.map { batch -> async { provider.enrichItems(batch) } }.awaitAll().flatten()
                        }
                        if (requestGeneration != generation) return@launch
                        val byId = enriched.associateBy { it.id }
                        if (byId.isNotEmpty()) {
                            _uiState.update { state -> state.copy(items = state.items.map { byId[it.id] ?: it }) }
                        }
                    }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (error is LibraryAuthenticationFailure && requestGeneration == generation) onSessionExpired()
            }
        }
    }
}
