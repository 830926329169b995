/*
 * Default timeouts, retry counts, page sizes, prefetch distance and concurrency for loading home
 * content, with larger hero timeout and retry defaults.
 */
package com.quanebex.visink.core.home

/**
 * retryDelayMs grows by 400 ms per retry and caps at 2000 ms, so retry 3 gives 1200 and retry 6
 * gives 2000.
 */
data class HomeFlowConfig(
    val standardTimeoutMs: Long = 12_000L,
    val standardRetries: Int = 2,
    val heroTimeoutMs: Long = 30_000L,
    val heroRetries: Int = 4,
    val resumePageSize: Int = 12,
    val libraryPageSize: Int = 10,
    val recentlyAddedPageSize: Int = 20,
    val prefetchAhead: Int = 12,
    val initialLibraryConcurrency: Int = 3,
    val retryDelayMs: (Int) -> Long = { retry -> minOf(2_000L, 400L * retry) }
)
