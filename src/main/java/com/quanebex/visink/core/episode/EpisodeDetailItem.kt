/*
 * Carries one episode's full detail, including series, media, people and chapters, plus a
 * season-episode label built from its numbers.
 */
package com.quanebex.visink.core.episode

import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.detail.ItemDetailMediaSource
import com.quanebex.visink.core.detail.ItemDetailPerson
import com.quanebex.visink.core.detail.ItemDetailUserData

/**
 * Missing fields fall back to defaults: blank strings, season and episode 1, zero runtime, empty
 * lists, and null ratings and artwork.
 */
data class EpisodeDetailItem(
    val id: String,
    val title: String,
    val overview: String = "",
    val seriesId: String = "",
    val seriesTitle: String = "",
    val seasonNumber: Int = 1,
    val episodeNumber: Int = 1,
    val productionYear: Int? = null,
    val runtimeTicks: Long = 0L,
    val genres: List<String> = emptyList(),
    val officialRating: String? = null,
    val communityRating: Double? = null,
    val backdropArtwork: ArtworkResource? = null,
    val primaryArtwork: ArtworkResource? = null,
    val seriesBackdropArtwork: ArtworkResource? = null,
    val userData: ItemDetailUserData = ItemDetailUserData(),
    val mediaSources: List<ItemDetailMediaSource> = emptyList(),
    val people: List<ItemDetailPerson> = emptyList(),
    val chapters: List<EpisodeDetailChapter> = emptyList(),
) {
    /**
     * Each number is padded to at least two digits, so season 3 episode 7 gives S03E07, while
     * episode 112 stays E112.
     */
    val code: String
        get() = "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
}
