/*
 * Contract that runs a search request and returns a snapshot of results.
 */
package com.quanebex.visink.core.search

interface SearchItemsProvider {
    suspend fun search(request: SearchRequest): SearchSnapshot
}
