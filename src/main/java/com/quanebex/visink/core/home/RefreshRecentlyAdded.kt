/*
 * Reloads recently added content through the coordinator for the given generation.
 */
package com.quanebex.visink.core.home

suspend fun refreshRecentlyAdded(
    coordinator: HomeFlowCoordinator,
    generation: Long,
) {
    coordinator.loadRecentlyAdded(generation)
}
