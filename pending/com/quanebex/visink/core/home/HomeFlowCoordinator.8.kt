package com.quanebex.visink.core.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class HomeFlowCoordinator(
    private val scope: CoroutineScope,
    private val config: HomeFlowConfig,
    private var providers: HomeProviders,
    private val persistence: HomeCachePersistence,
    private val state: StateFlow<HomeUiState>,
    private val _state: MutableStateFlow<HomeUiState>,
) {
    // Recently Added catch-up: busy flag and the item count to load up to.
    private var recentlyAddedLoadActive = false
    private var recentlyAddedLoadTarget = config.initialPageSize
    private val pagingMutex = Mutex()

    // Pages Recently Added until the target is reached; runs again if the target grew meanwhile.
    private suspend fun catchUpRecentlyAdded(generation: Long) {
        var recentlyAddedStopped = false
        // Only one catch-up runs at a time; a second caller returns at once.
        val shouldStart = pagingMutex.withLock {
            if (recentlyAddedLoadActive) {
                false
            } else {
                recentlyAddedLoadActive = true
                true
            }
        }
        if (!shouldStart) return

        try {
            while (isCurrent(generation) && !recentlyAddedStopped) {
                val snapshot = _state.value
                val target = pagingMutex.withLock {
                    // Capped by the server total: with a total of 120 and a target of 50, loading
                    // stops at 50.
                    minOf(snapshot.recentlyAddedTotalCount, recentlyAddedLoadTarget)
                }
                if (snapshot.recentlyAddedItems.size >= target ||
                    snapshot.recentlyAddedItems.size >= snapshot.recentlyAddedTotalCount
                ) {
                    break
                }

                val provider = providers.library
                val outcome = runRequest(
                    "recentlyAdded.more",
                    timeoutMs = config.standardTimeoutMs,
                    block = {
                        provider.recentlyAdded(
                            startIndex = snapshot.recentlyAddedItems.size,
                            limit = config.pageSize,
                        )
                    },
                )
                if (!isCurrent(generation)) return
                if (applySessionFailure(outcome, generation)) return
                val page = outcome.value ?: return
                if (page.items.isEmpty()) return
                var added = false
                // The update may rerun this lambda on contention, so added reflects the run that
                // was stored.
                _state.update { current ->
                    val seen = current.recentlyAddedItems.mapTo(mutableSetOf()) { it.id }
                    val uniqueItems = page.items.filter { seen.add(it.id) }
                    if (uniqueItems.isEmpty()) {
                        current
                    } else {
                        added = true
                        current.copy(
                            recentlyAddedItems = current.recentlyAddedItems + uniqueItems,
                            recentlyAddedTotalCount = page.totalCount,
                        )
                    }
                }
                // A page with no new ids would leave startIndex unchanged, so the same page would
                // be requested forever; stop instead.
                if (!added) recentlyAddedStopped = true
            }
        } finally {
            // Runs on every return and on cancellation; if the flag stayed set, no later catch-up
            // could start.
            pagingMutex.withLock {
                recentlyAddedLoadActive = false
            }
        }
        if (recentlyAddedStopped) return

        // A caller that raised the target while this run held the flag was turned away at the
        // start, so check again once the flag is cleared.
        if (isCurrent(generation) && recentlyAddedStillBehind()) {
            catchUpRecentlyAdded(generation)
        }
    }

    private fun recentlyAddedStillBehind(): Boolean {
        val current = _state.value
        return current.recentlyAddedItems.size <
            minOf(current.recentlyAddedTotalCount, recentlyAddedLoadTarget)
    }
}
