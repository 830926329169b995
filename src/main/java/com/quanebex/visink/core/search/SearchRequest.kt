/*
 * Builds search requests only through the companion invoke, which fills in defaults of name scope,
 * relevance sort and 50 results per server.
 */
package com.quanebex.visink.core.search

data class SearchRequest private constructor(
    val query: String,
    val scope: SearchQueryScope,
    val sort: SearchSortOption,
    val servers: List<SearchServerConnectionInfo>,
    val limitPerServer: Int,
) {
    companion object {
        operator fun invoke(
            query: String,
            scope: SearchQueryScope = SearchQueryScope.Name,
            sort: SearchSortOption = SearchSortOption.Relevance,
            servers: List<SearchServerConnectionInfo>,
            limitPerServer: Int = 50,
        ): SearchRequest {
            // Only the first five servers are kept, in their given order, so a list of seven
            // yields five; limitPerServer passes through unchecked.
            return SearchRequest(
                query = query,
                scope = scope,
                sort = sort,
                servers = servers.take(5),
                limitPerServer = limitPerServer,
            )
        }
    }
}
