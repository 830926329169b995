/*
 * Supplies preview servers to search, returning either nothing or the fixed list given at
 * construction.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchServerCatalogProvider
import com.quanebex.visink.core.search.SearchServerConnectionInfo

internal class SearchActivityPreviewCatalog(
    private val state: String,
    private val previewServers: List<SearchServerConnectionInfo>,
) : SearchServerCatalogProvider {
    override suspend fun loadServers(): List<SearchServerConnectionInfo> {
        // Only the exact state "no_server_configured" yields an empty list; every other value
        // returns previewServers.
        return if (state == "no_server_configured") {
            emptyList()
        } else {
            previewServers
        }
    }
}
