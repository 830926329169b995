package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchRecentQueriesStore

/**
 * Adapts the store's loadRecentQueries into a plain no-argument function that returns the list.
 */
internal class SearchActivityAcceptanceAwareRecentStoreLoadRecentQueries(
    private val receiver: SearchRecentQueriesStore,
) : () -> List<String> {
    override fun invoke(): List<String> {
        return receiver.loadRecentQueries()
    }
}
