/*
 * Fetches the next recently added page, starting after the items already in the given UI state.
 */
package com.quanebex.visink.core.home

suspend fun catchUpRecentlyAddedOutcome(
    provider: HomeLibraryProvider,
    current: HomeUiState,
    coordinator: HomeFlowCoordinator,
): HomeContentPage {
    return provider.fetchRecentlyAddedPage(
        startIndex = current.recentlyAddedItems.size,
        limit = coordinator.config.recentlyAddedPageSize,
    )
}
