/*
 * Same delegation as the movie variant: suspends on the coordinator's similar-items fetch.
 */
package com.quanebex.visink.core.detail

internal class SeriesSimilarDeferred(
    private val coordinator: ItemDetailFlowCoordinator,
) {
    suspend fun invoke(): List<ItemDetailSummary> = coordinator.fetchSimilarOrEmpty()
}
