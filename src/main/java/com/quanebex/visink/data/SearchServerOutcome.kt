/*
 * Holds one search server's results, their total count, a truncation flag and optional latency. A
 * non-null failure says whether authentication or the request failed.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerConnectionInfo

internal enum class SearchServerFailure {
    Authentication,
    Request
}

internal data class SearchServerOutcome(
    val server: SearchServerConnectionInfo,
    val items: List<SearchResultItem>,
    val totalCount: Int,
    val isTruncated: Boolean,
    val latencyMs: Int?,
    val failure: SearchServerFailure?
)
