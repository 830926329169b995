/*
 * Loads one library folder's first page with timeout and retries under a shared semaphore. It then
 * stores either a folder error or a section in coordinator state, and ignores results from stale
 * generations.
 */
package com.quanebex.visink.core.home

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class InitialSectionLoader(
    private val semaphore: Semaphore,
    private val coordinator: HomeFlowCoordinator,
    private val generation: Long,
    private val folder: HomeFolder,
    private val provider: HomeLibraryProvider,
    private val order: Map<String, Int>
) {
    suspend fun run() {
        val outcome =
            semaphore.withPermit {
                coordinator.runWithRetries(
                    label = "library[${folder.id}]",
                    timeoutMs = coordinator.config.standardTimeoutMs,
                    retries = coordinator.config.standardRetries
                ) {
                    loadInitialSectionOutcome(provider, folder, coordinator)
                }
            }
        // A newer refresh may have started while the load suspended.
        if (!coordinator.isCurrent(generation)) return
        if (coordinator.applySessionFailure(outcome, generation)) return
        val page = outcome.value
        // With no page, the error text, or an empty string, is recorded under the folder id.
        if (page == null) {
            coordinator._state.update {
                it.copy(sectionErrors = it.sectionErrors + (folder.id to (outcome.error.orEmpty())))
            }
            return
        }
        val section = HomeLibrarySection(
            folderId = folder.id,
            folderTitle = folder.title,
            items = page.items.distinctBy { it.id },
            totalCount = page.totalCount
        )
        // Replaces this folder's old section, then sorts by order. Unknown folders sort last, so
        // order {a:0,b:1} yields a, b, then others.
        coordinator._state.update { state ->
            val next = (state.librarySections.filterNot { it.folderId == folder.id } + section)
                .sortedBy { order[it.folderId] ?: Int.MAX_VALUE }
            coordinator.derive(state.copy(librarySections = next))
        }
    }
}
