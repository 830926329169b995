/*
 * Holds paging, prefetch and enrichment limits, checked on construction so that invalid values
 * throw IllegalArgumentException.
 */
package com.quanebex.visink.core.library

data class LibraryFlowConfig(
    val pageSize: Int = DEFAULT_PAGE_SIZE,
    val prefetchAhead: Int = DEFAULT_PREFETCH_AHEAD,
    val enrichmentConcurrency: Int = DEFAULT_ENRICHMENT_CONCURRENCY,
) {
    /**
     * Prefetch may be zero, but the other two must be at least one, so a pageSize of 0 fails here.
     */
    init {
        require(pageSize > 0) { "Library page size must be positive." }
        require(prefetchAhead >= 0) { "Library prefetch threshold must not be negative." }
        require(enrichmentConcurrency > 0) { "Library enrichment concurrency must be positive." }
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 12
        const val DEFAULT_PREFETCH_AHEAD = 6
        const val DEFAULT_ENRICHMENT_CONCURRENCY = 1
    }
}
