package com.quanebex.visink.core.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeFlowCoordinator(
    private val config: HomeFlowConfig,
    private val _state: MutableStateFlow<HomeUiState>,
) {
    private val pagingMutex = Mutex()
    private var providerGeneration = 0L
    private var recentlyAddedLoadTarget = 0
    private val libraryLoadTargets = hashMapOf<String, Int>()

    private fun libraryStillBehind(folderId: String): Boolean {
        val section = _state.value.librarySections.find { it.folderId == folderId } ?: return false
        // Capped by totalCount so a short folder never stays behind; a folder without a target
        // counts as 0.
        return section.items.size < minOf(section.totalCount, libraryLoadTargets[folderId] ?: 0)
    }

    suspend fun ensureRecentlyAddedLoaded(throughIndex: Int) {
        if (throughIndex < 0) {
            return
        }
        val generation = providerGeneration
        pagingMutex.withLock {
            // The target only grows: index 10 with prefetchAhead 5 raises it to 15 unless it is
            // already higher.
            recentlyAddedLoadTarget = maxOf(recentlyAddedLoadTarget, throughIndex + config.prefetchAhead)
        }
        catchUpRecentlyAdded(generation)
    }

}
