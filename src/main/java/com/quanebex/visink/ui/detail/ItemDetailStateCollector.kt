/*
 * Flow collector that renders each detail state on the activity, then handles that state's route
 * request, if it has one.
 */
package com.quanebex.visink.ui.detail

import com.quanebex.visink.core.detail.ItemDetailUiState
import kotlinx.coroutines.flow.FlowCollector

internal class ItemDetailStateCollector(
    private val activity: ItemDetailActivity,
) : FlowCollector<ItemDetailUiState> {
    override suspend fun emit(value: ItemDetailUiState) {
        activity.render(value)
        value.routeRequest?.let { request ->
            activity.viewModel.consumeRoute()
            activity.handleRoute(request)
        }
    }
}
