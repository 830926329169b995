/*
 * Loads an empty server catalog on every call.
 */
package com.quanebex.visink.core.search

object EmptySearchServerCatalogProvider : SearchServerCatalogProvider {
    override suspend fun loadServers(): List<SearchServerConnectionInfo> = emptyList()
}
