/*
 * Pairs one search server and its display name with a count.
 */
package com.quanebex.visink.core.search

data class SearchServerBreakdown(
    val server: SearchServerId,
    val displayName: String,
    val count: Int,
)
