/*
 * Feeds search UI states into the activity, rendering each state before acting on its route
 * effect.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchFlowUiState
import kotlinx.coroutines.flow.FlowCollector

internal class SearchActivityCollectStateCollector(
    private val activity: SearchActivity,
) : FlowCollector<SearchFlowUiState> {
    override suspend fun emit(value: SearchFlowUiState) {
        activity.render(value)
        // A null routeEffect skips handling, but the state was still rendered.
        value.routeEffect?.let(activity::handleRouteEffect)
    }
}
