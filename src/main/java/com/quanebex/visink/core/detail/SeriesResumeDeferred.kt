/*
 * Asks the coordinator for a nullable resume episode using this provider and fresh flag.
 */
package com.quanebex.visink.core.detail

internal class SeriesResumeDeferred(
    private val coordinator: ItemDetailFlowCoordinator,
    private val provider: ItemDetailEpisodesProvider,
    private val fresh: Boolean,
) {
    suspend fun invoke(): ItemDetailEpisode? = coordinator.fetchResumeOrNull(provider, fresh)
}
