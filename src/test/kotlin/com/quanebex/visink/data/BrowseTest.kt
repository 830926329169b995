/*
 * Checks that the providers the signed-in runtime hands each browsing screen return the items
 * seeded on the media server MediaServerRule serves. Each test fetches its screen's provider group
 * from media.runtime, with !! asserting that the group exists after sign-in, and compares ids,
 * titles or counts. The final two tests also write user data and read it back. One test also
 * checks the write on the server's own record.
 */
package com.quanebex.visink.data

import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.core.library.LibraryPageRequest
import com.quanebex.visink.core.library.LibrarySortOption
import com.quanebex.visink.core.mine.MineRecentFilter
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.search.SearchQueryScope
import com.quanebex.visink.core.search.SearchRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reads each browsing screen rests on, through the providers the runtime hands the screens. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * The rule supplies both the runtime the tests read through and media.server, which reads the
     * server's state directly.
     */
    @get:Rule val media = MediaServerRule()

    /**
     * Sign-in runs before every test, so a failed sign-in fails here on its result instead of
     * inside a test.
     */
    @Before
    fun signIn() = assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())

    @Test
    fun homeRowsShowTheFoldersTheResumeRowRecentlyAddedAndAFolderRow() = runBlocking {
        val home = media.runtime.currentHomeProviders()!!
        assertEquals(listOf("lib-movies", "lib-shows"), home.folders.fetchFolders().map { it.id })
        val resume = home.resume.fetchPage(0, 20, fresh = false).items
        // 30 * 60_000L is 1_800_000 ms, a resume point 30 minutes in.
        assertEquals(30 * 60_000L, resume.single { it.id == "movie-orbit" }.resumePositionMs)
        // Only the first item is compared, so recently added must put movie-orbit at its head.
        assertEquals("movie-orbit", home.library.fetchRecentlyAddedPage(0, 20).items.first().id)
        val movies = home.library.fetchLibraryPage("lib-movies", "Movies", 0, 20)
        assertEquals(setOf("movie-lighthouse", "movie-orbit", "movie-paper"), movies.items.map { it.id }.toSet())
        // The heroes are built from the resume items passed in, not fetched on their own.
        assertTrue(home.hero.fetchHeroes(resume).isNotEmpty())
    }

    @Test
    fun libraryPageListsAFolderSortedByName() = runBlocking {
        val provider = media.runtime.currentLibraryItemsProvider("lib-movies", "Movies")!!
        val page = provider.fetchPage(LibraryPageRequest("lib-movies", "Movies", 0, 2, sort = LibrarySortOption.Name))
        // With sort = Name, "The Lighthouse Keeper" comes before "Orbit of Ash", an order that the
        // raw titles would reverse because "O" precedes "T".
        assertEquals(listOf("The Lighthouse Keeper", "Orbit of Ash"), page.items.map { it.title })
        assertEquals(3, page.totalCount)
        // Two items came back out of a total of 3, so hasMore must be true.
        assertTrue(page.hasMore)
    }

    @Test
    fun movieDetailCarriesUserDataPeopleMediaAndSimilarItems() = runBlocking {
        val details = media.runtime.currentDetailServices()!!.itemDetails
        val movie = details.fetchItem("movie-lighthouse", fresh = false)
        assertEquals("The Lighthouse Keeper", movie.title)
        assertTrue(movie.userData.favorite && movie.userData.played)
        // The people list is compared in order, not as a set.
        assertEquals(listOf("person-ada", "person-tomas", "person-lena"), movie.people.map { it.id })
        assertTrue(movie.mediaSources.isNotEmpty())
        assertTrue(details.fetchSimilar("movie-lighthouse", 10).any { it.id == "movie-paper" })
    }

    @Test
    fun seriesDetailListsSeasonsEpisodesAndTheNextUpEpisode() = runBlocking {
        val episodes = media.runtime.currentDetailServices()!!.episodes!!
        val seasons = episodes.fetchSeasons("series-tides", fresh = false)
        assertEquals(listOf("season-tides-1", "season-tides-2"), seasons.map { it.id })
        val first = episodes.fetchEpisodes("series-tides", seasons[0].id, seasons[0].index, fresh = false)
        assertEquals(listOf("S01E01", "S01E02", "S01E03"), first.map { it.code })
        // The next-up episode is the series' second one, the same episode that continue watching
        // lists.
        assertEquals("episode-tides-102", episodes.fetchResumeEpisode("series-tides", fresh = false)?.id)
    }

    @Test
    fun searchFindsItemsByNameAndActorsByNameOnTheSignedInServer() = runBlocking {
        // Search goes through defaultComposition, and the servers come from the catalog and are
        // passed in with each request.
        val composition = media.runtime.defaultComposition
        val servers = composition.searchServerCatalog.loadServers()
        val byName = composition.searchItems.search(SearchRequest("orbit", servers = servers))
        assertEquals(listOf("movie-orbit"), byName.results.map { it.sourceItemId })
        val byActor = composition.searchItems.search(SearchRequest("Mei", SearchQueryScope.Actor, servers = servers))
        assertEquals(listOf("person-mei"), byActor.results.map { it.sourceItemId })
    }

    @Test
    fun personPageShowsThePersonAndTheirFilmography() = runBlocking {
        val person = media.runtime.currentPersonServices()!!.personDetails
        // With no fallback name, the name must come from the server's record.
        val ada = person.fetchPerson("person-ada", fallbackName = null)
        assertEquals("Ada Brennan", ada.name)
        assertTrue(ada.userData.favorite)
        val credits = person.fetchFilmography("person-ada", 20).map { it.id }.toSet()
        assertEquals(setOf("movie-lighthouse", "movie-paper", "series-tides"), credits)
    }

    @Test
    fun detailAndHomeHeroUserDataWritesReachTheServerAndALaterReadReflectsThem() = runBlocking {
        val services = media.runtime.currentDetailServices()!!
        services.favoriteWriter!!.setFavorite("movie-paper", true)
        services.playedWriter!!.setPlayed("movie-paper", true)
        // The write is checked on the server's own IsFavorite and Played fields, not only through
        // the app's reads.
        val onServer = media.server.userData("movie-paper")!!
        assertTrue(onServer.get("IsFavorite").asBoolean && onServer.get("Played").asBoolean)
        val written = services.itemDetails.fetchItem("movie-paper", fresh = false).userData
        assertTrue(written.favorite && written.played)
        services.favoriteWriter!!.setFavorite("movie-paper", false)
        services.playedWriter!!.setPlayed("movie-paper", false)
        val cleared = services.itemDetails.fetchItem("movie-paper", fresh = false).userData
        assertTrue(!cleared.favorite && !cleared.played)
        // A favorite written from the home screen's writer must show up in a later detail read.
        media.runtime.currentHomeProviders()!!.favoriteWriter.setFavorite("movie-orbit", true)
        assertTrue(services.itemDetails.fetchItem("movie-orbit", fresh = false).userData.favorite)
    }

    @Test
    fun minePageShowsContinueWatchingFavoritesAndFavoriteCounts() = runBlocking {
        val mine = media.runtime.currentMineProviders()!!
        val watching = mine.continueWatching.fetchContinuePage(0, 20, fresh = false).items
        // Continue watching is compared in order, so movie-orbit comes before the episode.
        assertEquals(listOf("movie-orbit", "episode-tides-102"), watching.map { it.id })
        assertEquals(listOf("series-tides", "movie-lighthouse"), mine.recent.fetchRecentPage(MineRecentFilter.All, 0, 20).items.map { it.id })
        assertEquals(listOf("person-ada"), mine.favoritePeople.fetchFavoritePeoplePage(0, 20, fresh = false).items.map { it.id })
        val favorites = mine.stats.fetchStats().favorites
        // The list is total, movies and series: 2 favorites, 1 movie and 1 series.
        assertEquals(listOf(2, 1, 1), listOf(favorites.total, favorites.movies, favorites.series))
    }
}
