/*
 * Collects view-model state, passing each value to an ItemDetailStateCollector bound to this
 * activity.
 */
package com.quanebex.visink.ui.detail

internal suspend fun ItemDetailActivity.observeItemDetailState() {
    viewModel.state.collect(ItemDetailStateCollector(this))
}
