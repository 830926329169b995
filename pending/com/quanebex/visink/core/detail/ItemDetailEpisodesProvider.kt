package com.quanebex.visink.core.detail

interface ItemDetailEpisodesProvider {
    suspend fun fetchSeasons(seriesId: String, fresh: Boolean): List<ItemDetailSeason>

    /**
     * Unlike fetchSeasons, this can return null, which is separate from an empty list.
     */
    suspend fun fetchEpisodes(
        seriesId: String,
        seasonId: String,
        seasonIndex: Int,
        fresh: Boolean,
    ): List<ItemDetailEpisode>?

    suspend fun fetchResumeEpisode(seriesId: String, fresh: Boolean): ItemDetailEpisode?
}
