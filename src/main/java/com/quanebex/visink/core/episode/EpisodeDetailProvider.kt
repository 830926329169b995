/*
 * Declares suspending fetches of one episode's detail and of a series' people, each taking a fresh
 * flag.
 */
package com.quanebex.visink.core.episode

import com.quanebex.visink.core.detail.ItemDetailPerson

interface EpisodeDetailProvider {
    suspend fun fetchEpisode(episodeId: String, fresh: Boolean): EpisodeDetailItem
    suspend fun fetchSeriesPeople(seriesId: String, fresh: Boolean): List<ItemDetailPerson>
}
