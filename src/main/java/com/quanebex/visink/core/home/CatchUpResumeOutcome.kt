package com.quanebex.visink.core.home

suspend fun catchUpResumeOutcome(
    resumeProvider: HomeResumeProvider,
    current: HomeUiState,
    coordinator: HomeFlowCoordinator,
): HomeContentResumePage {
    // Resumes after loaded resume items; catch-up pages are never fresh.
    return resumeProvider.fetchPage(
        startIndex = current.resumeItems.size,
        limit = coordinator.config.resumePageSize,
        fresh = false,
    )
}
