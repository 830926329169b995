package com.quanebex.visink.core.home

/**
 * Always requests the first page (offset 0), sized by config.resumePageSize, with diagnostics
 * turned off.
 */
internal suspend fun fetchResumeOutcome(
    resumeProvider: HomeResumeProvider,
    coordinator: HomeFlowCoordinator,
): HomeContentResumePage = resumeProvider.fetchPage(
    offset = 0,
    limit = coordinator.config.resumePageSize,
    includeDiagnostics = false,
)
