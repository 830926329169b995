package com.quanebex.visink.core.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeFlowCoordinator(
    private var providers: HomeProviders,
    private val config: HomeFlowConfig,
) {
    private val mutableState = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()
    private val pagingMutex = Mutex()
    private var resumeLoadActive = false
    private var resumeLoadTarget = 0

    // Fetches further resume items while the list is behind its target; once the load
    // flag is released it checks again, in case the target moved in the meantime.
    private suspend fun catchUpResume(generation: Long) {
        // Claims the load flag under the mutex, so only one catch-up loop runs at a time; a
        // concurrent caller returns at once.
        val shouldStart = pagingMutex.withLock {
            if (resumeLoadActive) false else {
                resumeLoadActive = true
                true
            }
        }
        if (!shouldStart) return
        var stalled = false
        try {
            while (isCurrent(generation) && !stalled) {
                val current = mutableState.value
                // The target is capped by the known total, e.g. total 40 and target 60 give 40.
                val target = pagingMutex.withLock { minOf(current.resumeTotalCount, resumeLoadTarget) }
                if (current.resumeItems.size >= target || current.resumeItems.size >= current.resumeTotalCount) break
                val provider = providers.resume
                val outcome = runRequest("resume.more", config.standardTimeoutMs) {
                    provider.loadMore(
                        offset = current.resumeItems.size,
                        batchSize = config.resumePageSize,
                        reportEpochMs = System.currentTimeMillis(),
                        ascending = false,
                    )
                }
                if (!isCurrent(generation)) return
                if (applySessionFailure(outcome, generation)) return
                val page = outcome.value ?: return
                // These returns leave the function, so the follow-up check at the end is skipped.
                if (page.items.isEmpty()) return
                var appendedAny = false
                mutableState.update { latest ->
                    val existingIds = latest.resumeItems.mapTo(mutableSetOf()) { it.id }
                    // add returns false for an id already present, so this also drops ids repeated
                    // within the page.
                    val appended = page.items.filter { existingIds.add(it.id) }
                    if (appended.isEmpty()) latest else {
                        appendedAny = true
                        latest.copy(
                            resumeItems = latest.resumeItems + appended,
                            resumeTotalCount = page.totalCount,
                        )
                    }
                }
                // The page brought nothing new: stop here and skip the follow-up check.
                if (!appendedAny) stalled = true
            }
        } finally {
            // Runs on every exit, including returns and exceptions, so the flag is never left set.
            pagingMutex.withLock { resumeLoadActive = false }
        }
        // Runs after the flag is released, so the recursive call can claim it again.
        if (!stalled && isCurrent(generation) && resumeStillBehind()) {
            catchUpResume(generation)
        }
    }

    private fun resumeStillBehind(): Boolean {
        val state = mutableState.value
        val effectiveTarget = minOf(state.resumeTotalCount, resumeLoadTarget)
        return state.resumeItems.size < effectiveTarget
    }
}
