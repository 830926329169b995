package com.quanebex.visink.core.composition

import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailItem
import com.quanebex.visink.core.detail.ItemDetailPerson
import com.quanebex.visink.core.detail.ItemDetailProvider
import com.quanebex.visink.core.episode.EpisodeDetailItem
import com.quanebex.visink.core.episode.EpisodeDetailProvider
import com.quanebex.visink.core.person.PersonCredit
import com.quanebex.visink.core.person.PersonDetailPerson
import com.quanebex.visink.core.person.PersonDetailProvider

/** Stand-in services for a runtime with no provider content: every fetch fails as a network error. */
object UnavailableProviderContent {
    val detailServices = ProviderDetailServices(
        itemDetails = object : ItemDetailProvider {
            override suspend fun fetchItem(itemId: String, fresh: Boolean): ItemDetailItem = unavailable()
        },
        episodeDetails = object : EpisodeDetailProvider {
            override suspend fun fetchEpisode(episodeId: String, fresh: Boolean): EpisodeDetailItem = unavailable()
            override suspend fun fetchSeriesPeople(seriesId: String, fresh: Boolean): List<ItemDetailPerson> = unavailable()
        },
        episodes = null,
        favoriteWriter = null,
        playedWriter = null,
    )

    val personDetails: PersonDetailProvider = object : PersonDetailProvider {
        override suspend fun fetchPerson(personId: String, fallbackName: String?, fresh: Boolean): PersonDetailPerson =
            unavailable()

        override suspend fun fetchFilmography(personId: String, limit: Int, fresh: Boolean): List<PersonCredit> =
            unavailable()
    }

    private fun unavailable(): Nothing = throw ItemDetailException.Network("Provider content is unavailable.")
}
