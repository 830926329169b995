/*
 * Loads the coordinator's item via its item provider, forwarding the fresh flag unchanged.
 */
package com.quanebex.visink.core.detail

internal class SeriesItemDeferred(
    private val coordinator: ItemDetailFlowCoordinator,
    private val fresh: Boolean,
) {
    suspend fun invoke(): ItemDetailItem =
        coordinator.itemProvider.fetchItem(coordinator.itemId, fresh)
}
