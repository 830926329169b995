/*
 * Answers every search with no results, echoing the request's query and sort.
 */
package com.quanebex.visink.core.search

object EmptySearchItemsProvider : SearchItemsProvider {
    override suspend fun search(request: SearchRequest): SearchSnapshot =
        SearchSnapshot(query = request.query, sort = request.sort, results = emptyList())
}
