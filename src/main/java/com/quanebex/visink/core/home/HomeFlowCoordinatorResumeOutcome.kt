package com.quanebex.visink.core.home

/**
 * Always requests the first page (offset 0), sized by config.resumePageSize, with fresh
 * turned off.
 */
internal suspend fun fetchResumeOutcome(
    resumeProvider: HomeResumeProvider,
    coordinator: HomeFlowCoordinator,
): HomeContentResumePage = resumeProvider.fetchPage(
    startIndex = 0,
    limit = coordinator.config.resumePageSize,
    fresh = false,
)
