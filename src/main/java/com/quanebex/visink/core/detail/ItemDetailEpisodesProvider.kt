package com.quanebex.visink.core.detail

interface ItemDetailEpisodesProvider {
    suspend fun fetchSeasons(seriesId: String, fresh: Boolean): List<ItemDetailSeason>

    /**
     * seasonId is null for a season missing from the season list; seasonIndex is still sent.
     */
    suspend fun fetchEpisodes(
        seriesId: String,
        seasonId: String?,
        seasonIndex: Int,
        fresh: Boolean,
    ): List<ItemDetailEpisode>

    suspend fun fetchResumeEpisode(seriesId: String, fresh: Boolean): ItemDetailEpisode?
}
