package com.quanebex.visink.core.home

internal class ResumeFetch(
    private val resumeProvider: HomeResumeProvider,
    private val coordinator: HomeFlowCoordinator
) {
    /**
     * Always requests only the first page, sized by config.resumePageSize, with fresh off.
     */
    suspend operator fun invoke(): HomeContentResumePage = resumeProvider.fetchPage(
        startIndex = 0,
        limit = coordinator.config.resumePageSize,
        fresh = false
    )
}
