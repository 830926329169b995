/*
 * Holds one episode's identity, artwork, user data and media sources, plus a derived
 * season-and-episode code.
 */
package com.quanebex.visink.core.detail

import com.quanebex.visink.core.artwork.ArtworkResource

data class ItemDetailEpisode(
    val id: String,
    val seriesId: String,
    val seasonIndex: Int,
    val episodeIndex: Int,
    val title: String,
    val runtimeTicks: Long = 0L,
    val backdropArtwork: ArtworkResource? = null,
    val userData: ItemDetailUserData = ItemDetailUserData(),
    val mediaSources: List<ItemDetailMediaSource> = emptyList(),
    val overview: String? = null,
    val premiereDate: String? = null,
) {
    /**
     * Pads each index to two digits: season 1, episode 5 gives S01E05, while episode 123 stays
     * S01E123.
     */
    val code: String
        get() = "S${seasonIndex.toString().padStart(2, '0')}E${episodeIndex.toString().padStart(2, '0')}"
}
