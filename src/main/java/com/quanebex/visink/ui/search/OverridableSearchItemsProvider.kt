/*
 * Routes each search request through SearchAcceptanceOverrides, handing it a fallback that wraps
 * the composition's own searchItems provider, so the override layer decides which one answers.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.composition.AppProviderComposition
import com.quanebex.visink.core.search.SearchItemsProvider
import com.quanebex.visink.core.search.SearchRequest
import com.quanebex.visink.core.search.SearchSnapshot

internal class OverridableSearchItemsProvider(
    private val composition: AppProviderComposition,
) : SearchItemsProvider {
    override suspend fun search(request: SearchRequest): SearchSnapshot {
        // composition.searchItems is read on every call rather than captured once at construction.
        return SearchAcceptanceOverrides.search(
            request = request,
            fallback = SearchActivityProviderSearchFunction(composition.searchItems),
        )
    }
}
