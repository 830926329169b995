/*
 * Forwards a structural load for the given generation to loadStructuralContent.
 */
package com.quanebex.visink.core.home

internal suspend fun HomeFlowCoordinator.loadStructural(generation: Long) {
    loadStructuralContent(generation)
}
