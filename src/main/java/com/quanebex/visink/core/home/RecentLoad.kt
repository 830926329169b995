/*
 * Triggers the coordinator's recently-added load, tagged with the generation this loader was built
 * for.
 */
package com.quanebex.visink.core.home

import kotlinx.coroutines.CoroutineScope

internal class RecentLoad(
    private val coordinator: HomeFlowCoordinator,
    private val generation: Long
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        coordinator.loadRecentlyAdded(generation)
    }
}
