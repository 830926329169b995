package com.quanebex.visink.core.home

internal class RecentlyAddedFetch(
    private val provider: HomeLibraryProvider,
    private val coordinator: HomeFlowCoordinator
) {
    /**
     * Always requests only the first page, sized by config.recentlyAddedPageSize.
     */
    suspend operator fun invoke(): HomeContentPage = provider.fetchRecentlyAddedPage(
        startIndex = 0,
        limit = coordinator.config.recentlyAddedPageSize
    )
}
