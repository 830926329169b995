/*
 * Keeps the recent-query history and orders search results. resolveSearchDetailAccess builds a
 * detail target from a result and maps the coordinator's access plan onto a resolution.
 * mergeAndSortServerResults either interleaves the per-server lists or flattens them and sorts by
 * year through sortSearchItems.
 */
package com.quanebex.visink.core.search

const val SEARCH_RECENT_QUERY_LIMIT = 4

internal fun updatedSearchRecentQueries(
    query: String,
    currentQueries: List<String>,
    limit: Int = SEARCH_RECENT_QUERY_LIMIT,
): List<String> {
    val normalizedQuery = query.trim()
    // A blank query leaves the history as is, only truncated; a negative limit is treated as zero,
    // which gives an empty list.
    if (normalizedQuery.isEmpty()) return currentQueries.take(limit.coerceAtLeast(0))
    return buildList {
        add(normalizedQuery)
        // The trimmed query goes first and case-insensitive duplicates are dropped, so " Foo "
        // with [a, foo, b, c] and limit 4 gives [Foo, a, b, c].
        currentQueries
            .filterNot { it.equals(normalizedQuery, ignoreCase = true) }
            .forEach(::add)
    }.take(limit.coerceAtLeast(0))
}

internal suspend fun resolveSearchDetailAccess(
    item: SearchResultItem,
    coordinator: SearchServerAccessCoordinator,
): SearchDetailAccessResolution {
    val target = SearchDetailTarget(
        sourceItemId = item.sourceItemId,
        mediaKind = item.mediaKind,
        title = item.title,
    )
    // Ready and ConfirmationRequired carry the target, the latter with the coordinator's request;
    // Unavailable carries only the server display name.
    return when (val plan = coordinator.planAccess(item.server, item.serverDisplayName)) {
        SearchServerAccessPlan.Ready -> SearchDetailAccessResolution.Ready(target)
        SearchServerAccessPlan.Unavailable -> SearchDetailAccessResolution.Unavailable(item.serverDisplayName)
        is SearchServerAccessPlan.ConfirmationRequired -> SearchDetailAccessResolution.ConfirmationRequired(plan.request, target)
    }
}

internal fun sortSearchItems(
    items: List<SearchResultItem>,
    sort: SearchSortOption,
): List<SearchResultItem> = when (sort) {
    SearchSortOption.Relevance -> items
    SearchSortOption.Newest -> items.sortedWith(searchYearComparator(descending = true))
    SearchSortOption.Oldest -> items.sortedWith(searchYearComparator(descending = false))
}

internal fun mergeAndSortServerResults(
    perServer: List<List<SearchResultItem>>,
    sort: SearchSortOption,
): List<SearchResultItem> = when (sort) {
    // Interleave results round-robin across servers, keeping each server's own order.
    SearchSortOption.Relevance -> buildList {
        // An empty server list gives zero rounds; [[a1, a2, a3], [b1]] gives a1, b1, a2, a3.
        val maxSize = perServer.maxOfOrNull(List<SearchResultItem>::size) ?: 0
        repeat(maxSize) { index ->
            perServer.forEach { serverItems -> serverItems.getOrNull(index)?.let(::add) }
        }
    }
    SearchSortOption.Newest,
    SearchSortOption.Oldest,
    -> sortSearchItems(perServer.flatten(), sort)
}

private fun searchYearComparator(descending: Boolean): Comparator<SearchResultItem> =
    Comparator { left, right ->
        when {
            // Dated items order by year in the chosen direction, and undated items sort after
            // dated ones either way. Equal or missing years fall back to title order.
            left.year != null && right.year != null && left.year != right.year ->
                if (descending) right.year.compareTo(left.year) else left.year.compareTo(right.year)
            left.year != null && right.year == null -> -1
            left.year == null && right.year != null -> 1
            else -> left.title.compareTo(right.title)
        }
    }
