/*
 * Groups one provider's detail services: item and episode details are required, while the episode
 * list, favorite writer and played writer are nullable.
 */
package com.quanebex.visink.core.composition

import com.quanebex.visink.core.detail.ItemDetailEpisodesProvider
import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.detail.ItemDetailPlayedWriter
import com.quanebex.visink.core.detail.ItemDetailProvider
import com.quanebex.visink.core.episode.EpisodeDetailProvider

data class ProviderDetailServices(
    val itemDetails: ItemDetailProvider,
    val episodeDetails: EpisodeDetailProvider,
    val episodes: ItemDetailEpisodesProvider?,
    val favoriteWriter: ItemDetailFavoriteWriter?,
    val playedWriter: ItemDetailPlayedWriter?,
)
