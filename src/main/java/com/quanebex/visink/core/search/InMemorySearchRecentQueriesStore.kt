/*
 * Keeps recent queries in memory only. The initial list and each saved list are copied with
 * toList, so later edits to the caller's list don't show through.
 */
package com.quanebex.visink.core.search

class InMemorySearchRecentQueriesStore(
    initial: List<String> = emptyList(),
) : SearchRecentQueriesStore {
    private var queries: List<String> = initial.toList()

    override fun loadRecentQueries(): List<String> = queries

    override fun saveRecentQueries(queries: List<String>) {
        this.queries = queries.toList()
    }
}
