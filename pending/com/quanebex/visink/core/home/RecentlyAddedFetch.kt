package com.quanebex.visink.core.home

internal class RecentlyAddedFetch(
    private val provider: HomeLibraryProvider,
    private val coordinator: HomeFlowCoordinator
) {
    /**
     * Always requests only page 0, sized by config.recentlyAddedPageSize.
     */
    suspend operator fun invoke(): HomeContentPage = provider.fetchRecentlyAddedPage(
        pageIndex = 0,
        pageSize = coordinator.config.recentlyAddedPageSize
    )
}
