/*
 * Storage contract for recent search query strings, loaded and saved as a whole list.
 */
package com.quanebex.visink.core.search

interface SearchRecentQueriesStore {
    fun loadRecentQueries(): List<String>

    fun saveRecentQueries(queries: List<String>)
}
