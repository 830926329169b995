package com.quanebex.visink.core.search

/**
 * Blank query, relevance sort and no results, so hasSnapshot is false for it.
 */
internal fun emptySearchAllSnapshot(): SearchSnapshot = SearchSnapshot(
    query = "",
    sort = SearchSortOption.Relevance,
    results = emptyList(),
)
