/*
 * Fetches seasons for the coordinator's item, with false hard-coded instead of a fresh flag.
 */
package com.quanebex.visink.core.detail

internal class SeriesSeasonsDeferred(
    private val provider: ItemDetailEpisodesProvider,
    private val coordinator: ItemDetailFlowCoordinator,
) {
    suspend fun invoke(): List<ItemDetailSeason> = provider.fetchSeasons(coordinator.itemId, false)
}
