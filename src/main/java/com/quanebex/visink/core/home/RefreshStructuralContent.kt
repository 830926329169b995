/*
 * Reloads structural content through the coordinator, passing the generation along unchanged.
 */
package com.quanebex.visink.core.home

suspend fun refreshStructuralContent(
    coordinator: HomeFlowCoordinator,
    generation: Long,
) {
    coordinator.loadStructuralContent(generation)
}
