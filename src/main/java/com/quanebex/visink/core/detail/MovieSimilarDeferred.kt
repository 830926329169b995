/*
 * Wraps the coordinator's similar-items fetch as one suspendable invoke call.
 */
package com.quanebex.visink.core.detail

internal class MovieSimilarDeferred(
    private val coordinator: ItemDetailFlowCoordinator,
) {
    suspend fun invoke(): List<ItemDetailSummary> = coordinator.fetchSimilarOrEmpty()
}
