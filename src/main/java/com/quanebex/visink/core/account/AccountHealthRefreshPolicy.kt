package com.quanebex.visink.core.account

/**
 * Negative limits are clamped on construction: zero requests is a valid budget, but at least one
 * check always runs concurrently.
 */
data class AccountHealthRefreshPolicy(
    val maxConcurrentChecks: Int = 4,
    val maxRequestsPerRefresh: Int = 32,
    val cacheTtlMillis: Long = 60_000L,
) {
    /** Clamped values used at runtime, so out-of-range settings never break a refresh. */
    val concurrency: Int = maxConcurrentChecks.coerceAtLeast(1)
    val requestBudget: Int = maxRequestsPerRefresh.coerceAtLeast(0)
    val ttlMillis: Long = cacheTtlMillis.coerceAtLeast(0L)
}
