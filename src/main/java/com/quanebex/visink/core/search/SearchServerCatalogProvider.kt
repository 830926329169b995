/*
 * Supplies search server connection details; loadServers suspends, so callers must run it from a
 * coroutine.
 */
package com.quanebex.visink.core.search

interface SearchServerCatalogProvider {
    suspend fun loadServers(): List<SearchServerConnectionInfo>
}
