package com.quanebex.visink.core.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeFlowCoordinator(
    internal val config: HomeFlowConfig,
    providers: HomeProviders,
    initialState: HomeUiState = HomeUiState(),
) {
    internal val _state = MutableStateFlow(initialState)
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    private var providers = providers
    private val pagingMutex = Mutex()

    // Number of items each library section should hold, keyed by folder id
    private val libraryLoadTargets = mutableMapOf<String, Int>()

    // Folder ids with a catch-up load in flight
    private val activeLibraryLoads = mutableSetOf<String>()

    /**
     * Fetches further pages of a library section until it holds its load target (capped by the
     * server's total count), then starts again if the section is still behind.
     */
    private suspend fun catchUpLibrary(folderId: String, generation: Long) {
        // add returns false when a catch-up for this folder is already running, so at most one
        // runs per folder.
        val started = pagingMutex.withLock { activeLibraryLoads.add(folderId) }
        if (!started) return

        // Set when a page brought no new items, so loading stops instead of repeating
        var exhausted = false
        try {
            while (isCurrent(generation) && !exhausted) {
                val section = _state.value.librarySections.firstOrNull { it.folderId == folderId } ?: return
                val target = pagingMutex.withLock {
                    // A folder with no target loads nothing.
                    minOf(section.totalCount, libraryLoadTargets[folderId] ?: 0)
                }
                if (section.items.size >= target || section.items.size >= section.totalCount) break

                val provider = providers.library
                val outcome = runRequest("library[$folderId].more", config.standardTimeoutMs) {
                    provider.loadMore(folderId, section.items.size, config.libraryPageSize)
                }
                // Results for an outdated generation are dropped.
                if (!isCurrent(generation)) return
                if (applySessionFailure(outcome, generation)) return
                val page = outcome.value ?: return
                if (page.items.isEmpty()) return

                var appended = false
                _state.update { current ->
                    val index = current.librarySections.indexOfFirst { it.folderId == folderId }
                    if (index < 0) return@update current
                    val target = current.librarySections[index]
                    // Skip items already shown, and duplicates within the page
                    val knownIds = target.items.mapTo(LinkedHashSet()) { it.id }
                    // Set.add returns false for repeats, so this drops both shown ids and
                    // duplicates within the page.
                    val fresh = page.items.filter { knownIds.add(it.id) }
                    if (fresh.isEmpty()) return@update current
                    val sections = current.librarySections.toMutableList()
                    sections[index] = target.copy(
                        items = target.items + fresh,
                        totalCount = page.totalCount,
                    )
                    appended = true
                    current.copy(librarySections = sections)
                }
                // A page adding nothing new ends the loop instead of requesting the same offset
                // again.
                if (!appended) exhausted = true
            }
        } finally {
            // Cleared in finally so early returns, failures or cancellation never leave the folder
            // blocked.
            pagingMutex.withLock { activeLibraryLoads.remove(folderId) }
        }

        // A target raised during this run was refused at the guard above, so it is rechecked here
        // after the flag is cleared.
        if (exhausted || !isCurrent(generation) || !libraryStillBehind(folderId)) return
        catchUpLibrary(folderId, generation)
    }
}
