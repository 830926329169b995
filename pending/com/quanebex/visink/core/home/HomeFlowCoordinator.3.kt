package com.quanebex.visink.core.home

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeFlowCoordinator(
    private val policy: HomeFlowPolicy = HomeFlowPolicy(),
) {
    private var providerGeneration = 0L
    private var resumeLoadTarget = 0

    // Guards against overlapping wake refreshes.
    private var wakeRefreshActive = false
    internal val config = HomeFlowConfig(
        pageSize = policy.freshHomePageSize,
        prefetchAhead = policy.pageSize,
        imageSize = policy.imageSizeCapPx,
        standardTimeoutMs = policy.standardRequestTimeoutMs,
        pageFetchTimeoutMs = policy.pageFetchTimeoutMs,
        loadMoreDebounceMs = policy.loadMoreDebounceMs,
        prefetchSlackPages = policy.prefetchSlackPages,
        loadMoreFailureBackoffMs = policy.loadMoreFailureBackoffMs,
    )
    private lateinit var providers: HomeProviders
    private val pagingMutex = Mutex()
    internal val _state = MutableStateFlow(
        HomePagingEngine.derive(HomeUiState(gridLayoutPreset = policy.defaultGridLayoutPreset)),
    )

    internal suspend fun loadRecentlyAdded(generation: Long) {
        val library = providers.library
        val outcome = runRequest("recentlyAdded", config.standardTimeoutMs) {
            recentlyAddedOutcome(library)
        }
        // Drops the result if providers changed while the request ran.
        if (!isCurrent(generation)) return
        if (applySessionFailure(outcome, generation)) return
        val page = outcome.value
        while (true) {
            val current = _state.value
            val items = page?.items.orEmpty()
                .distinctBy(HomeContentItem::id)
            val updated = derive(
                current.copy(
                    recentlyAddedItems = items,
                    recentlyAddedTotalCount = page?.totalCount ?: 0,
                    recentlyAddedLoading = false,
                    errorMessage = outcome.error,
                ),
            )
            // Retries on a lost compareAndSet so a concurrent state change is not overwritten;
            // each retry rebuilds from the fresh current state.
            if (_state.compareAndSet(current, updated)) return
        }
    }

    suspend fun refreshMissingContentAfterWake() {
        // The flag is set only after the early returns, and the finally block clears it even on
        // failure or cancellation.
        if (wakeRefreshActive) return
        val snapshot = _state.value
        if (!snapshot.hasLoadedInitialContent) return
        val needsFolders = snapshot.folders.isEmpty()
        // Recently added counts as missing only when both the list and the reported total are
        // empty.
        val needsRecentlyAdded =
            snapshot.recentlyAddedItems.isEmpty() &&
                snapshot.recentlyAddedTotalCount == 0
        if (!needsFolders && !needsRecentlyAdded) return
        wakeRefreshActive = true
        try {
            doRefreshMissingContent(needsFolders, needsRecentlyAdded)
        } finally {
            wakeRefreshActive = false
        }
    }

    private suspend fun doRefreshMissingContent(needsFolders: Boolean, needsRecentlyAdded: Boolean) {
        supervisorScope {
            val generation = providerGeneration
            if (!isCurrent(generation)) return@supervisorScope
            if (needsFolders) _state.update {
                derive(it.copy(foldersLoading = true))
            }
            if (needsRecentlyAdded) {
                _state.update {
                    derive(
                        it.copy(
                            recentlyAddedLoading = true,
                        ),
                    )
                }
            }
            // Both refreshes run concurrently; under supervisorScope a failure in one does not
            // cancel the other.
            val folders = needsFolders.takeIf { it }
                ?.let { async { structuralRefresh(generation) } }
            val recentlyAdded = needsRecentlyAdded.takeIf { it }
                ?.let { async { recentRefresh(generation) } }
            folders?.await()
            recentlyAdded?.await()
        }
    }

    suspend fun ensureResumeItemsLoaded(throughIndex: Int) {
        // Negative indices request nothing.
        if (throughIndex < 0) return
        val generation = providerGeneration
        pagingMutex.withLock {
            // The target only grows: throughIndex 10 with prefetchAhead 20 gives 30, unless it is
            // already higher.
            resumeLoadTarget = maxOf(resumeLoadTarget, throughIndex + config.prefetchAhead)
        }
        catchUpResume(generation)
    }
}
