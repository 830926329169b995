package com.quanebex.visink.core.home

internal class ResumeFetch(
    private val resumeProvider: HomeResumeProvider,
    private val coordinator: HomeFlowCoordinator
) {
    /**
     * Always requests only page 0, sized by config.resumePageSize, with includePlaybackFavorite
     * off.
     */
    suspend operator fun invoke(): HomeContentResumePage = resumeProvider.fetchPage(
        pageIndex = 0,
        pageSize = coordinator.config.resumePageSize,
        includePlaybackFavorite = false
    )
}
