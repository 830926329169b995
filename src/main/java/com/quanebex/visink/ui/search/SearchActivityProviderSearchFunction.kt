/*
 * Adapts a SearchItemsProvider into a suspending function value, so it can be passed where a
 * function is expected.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchItemsProvider
import com.quanebex.visink.core.search.SearchRequest
import com.quanebex.visink.core.search.SearchSnapshot

internal class SearchActivityProviderSearchFunction(
    private val provider: SearchItemsProvider,
) : suspend (SearchRequest) -> SearchSnapshot {
    override suspend operator fun invoke(request: SearchRequest): SearchSnapshot {
        // The request is forwarded unchanged to the provider.
        return provider.search(request)
    }
}
