/*
 * Opens ItemDetailActivity through its own intent builders against media.server and drives it as a
 * user would. It waits for views to fill, clicks actions, rows and popup options, and reads the
 * intent the activity started. Player launches are turned back into a PlaybackRequest through
 * PlaybackRuntimeComposition.takeLaunch, so tests assert what the player would resolve rather than
 * the raw intent. Tests that need changed library data start a further server, sign in to it and
 * record it in servers for @After to stop. Robolectric's nextStartedActivity hands each started
 * intent out once, so helpers that read it consume it, in click order.
 */
package com.quanebex.visink.ui.detail

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.editedLibrary
import com.quanebex.visink.PlayerActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.player.PlaybackLaunchPayload
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackReturnRefresh
import com.quanebex.visink.core.player.PlaybackRuntimeComposition
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.stubs.MediaServerStandIn
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.ui.person.PersonDetailActivity
import com.quanebex.visink.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The detail page against the media-server stand-in, opened through its own intents. */
@RunWith(RobolectricTestRunner::class)
class ItemDetailTest {
    @get:Rule val media = MediaServerRule()
    /**
     * A getter, so each use fetches the application anew from Robolectric.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())

    private val servers = mutableListOf<MediaServerStandIn>()

    @After
    fun stopServers() = servers.forEach { it.stop() }

    /** Signs in to a further stand-in serving the stand-in library's items as [edit] changes them. */
    private fun signInToLibrary(name: String, edit: (JsonArray) -> Unit) {
        // The server is recorded before the sign-in assertion, so @After still stops it if signing
        // in fails.
        val server = MediaServerStandIn(libraryFile = editedLibrary(name, edit)).apply { start() }
        servers += server
        // Signing in to this URL makes it the server that the activity opened afterwards reads
        // from.
        assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn(url = server.baseUrl))
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist on
     * return; content from the server may still be loading.
     */
    private fun open(intent: Intent): ItemDetailActivity =
        Robolectric.buildActivity(ItemDetailActivity::class.java, intent).setup().get()

    /**
     * Waiting for the title means callers get a page whose item has loaded, not just an inflated
     * layout.
     */
    private fun openMovie(id: String, title: String) = open(ItemDetailActivity.movieIntent(context, id)).also {
        waitUntil("$title shown") { it.text(R.id.detail_title) == title }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.row(id: Int): RecyclerView = findViewById(id)

    /** The texts the bound cards of a row show, after the row has laid them out. */
    private fun RecyclerView.texts(): List<String> {
        val out = mutableListOf<String>()
        // Depth-first, parents before children. A hidden view stops the walk down its branch and
        // blank texts are left out, so the list holds only what is visible on the bound cards.
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(this)
        return out
    }

    /**
     * The lambda stores the intent it pops, because a second read of nextStartedActivity would
     * return the next intent or null.
     */
    private fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil("an activity started") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /** The request the player would play, taken back through the code's own launch handoff. */
    private fun playerRequest(activity: Activity): PlaybackRequest {
        val intent = nextStarted(activity)
        // Fails at once if the click started anything other than the player.
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val payload = intent.getSerializableExtra(PlayerActivity.EXTRA_LAUNCH_PAYLOAD) as PlaybackLaunchPayload
        // takeLaunch gets the current playback runtime and the payload, as the player would; !!
        // fails the test if it yields no request.
        return PlaybackRuntimeComposition.takeLaunch(media.runtime.currentPlaybackRuntime(), payload)!!
    }

    @Test
    fun movieShowsTitleMetaOverviewCastSimilarAndMediaInfo() {
        val activity = openMovie("movie-lighthouse", "The Lighthouse Keeper")
        // The meta line is checked by prefix only, and the message shows its actual text on
        // failure.
        assertTrue(activity.text(R.id.detail_meta), activity.text(R.id.detail_meta).startsWith("2019 · 1h 42m · Drama · Mystery · ★ 7.4 · PG-13"))
        assertEquals("A keeper on a remote island finds letters that should not exist.", activity.text(R.id.detail_overview))
        waitUntil("cast and similar rows") {
            activity.row(R.id.detail_cast_recycler).texts().containsAll(listOf("Ada Brennan", "Tomas Okafor")) &&
                activity.row(R.id.detail_similar_recycler).texts().contains("Paper Harbor") &&
                activity.row(R.id.item_detail_media_info_recycler).texts().containsAll(listOf("160×90", "Chinese (VTT)"))
        }
    }

    @Test
    fun movieResumesAndRestartsInThePlayer() {
        val activity = openMovie("movie-orbit", "Orbit of Ash")
        assertEquals("Resume", activity.text(R.id.detail_action_primary))
        activity.findViewById<View>(R.id.detail_action_primary).performClick()
        val resume = playerRequest(activity)
        assertEquals("movie-orbit", resume.itemId)
        // 30 minutes is 1_800_000 ms, the movie's stored resume position.
        assertEquals(30 * 60_000L, resume.startPositionMs)
        // Each playerRequest consumes one started intent, so this reads the replay launch, not the
        // earlier resume launch.
        activity.findViewById<View>(R.id.detail_action_replay).performClick()
        assertEquals(0L, playerRequest(activity).startPositionMs)
    }

    @Test
    fun favoriteAndWatchedToggleOnTheServer() {
        val activity = openMovie("movie-paper", "Paper Harbor")
        val favorite = activity.findViewById<TextView>(R.id.detail_icon_favorite)
        val watched = activity.findViewById<TextView>(R.id.detail_icon_played)
        // The movie starts unwatched, so both clicks turn their flags on.
        assertTrue(!watched.isActivated)
        favorite.performClick()
        watched.performClick()
        // Both writes are checked on the server before the watched icon, because the UI state need
        // not change at the same moment as the write.
        waitUntil("writes reach the server") {
            media.server.userData("movie-paper")!!.get("IsFavorite").asBoolean &&
                media.server.userData("movie-paper")!!.get("Played").asBoolean
        }
        waitUntil("watched shows") { watched.isActivated }
    }

    @Test
    fun castOpensPersonAndSimilarOpensItsDetail() {
        val activity = openMovie("movie-lighthouse", "The Lighthouse Keeper")
        val cast = activity.row(R.id.detail_cast_recycler)
        waitUntil("cast row") { cast.childCount > 0 }
        // The first cast card is expected to be person-ada and the first similar card movie-paper.
        // The person intent carries its id under the key person_id.
        cast.getChildAt(0).performClick()
        val person = nextStarted(activity)
        assertEquals(PersonDetailActivity::class.java.name, person.component!!.className)
        assertEquals("person-ada", person.getStringExtra("person_id"))
        val similar = activity.row(R.id.detail_similar_recycler)
        waitUntil("similar row") { similar.childCount > 0 }
        similar.getChildAt(0).performClick()
        val detail = nextStarted(activity)
        assertEquals(ItemDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("movie-paper", detail.getStringExtra(ItemDetailActivity.EXTRA_ITEM_ID))
    }

    @Test
    fun seriesShowsSeasonsAndEpisodesAndResumesNextUp() {
        // Series pages are opened directly rather than through openMovie, because there is no
        // title to wait on. The episode text signals that season 1 has loaded.
        val activity = open(ItemDetailActivity.seriesIntent(context, "series-tides"))
        waitUntil("episodes") { activity.row(R.id.detail_episode_recycler).texts().any { "Salt and Iron" in it } }
        assertEquals(listOf("Season 1", "Season 2"), listOf(activity.text(R.id.item_detail_season_0), activity.text(R.id.item_detail_season_1)))
        // The primary action names the next-up episode, and its launch starts at 20 minutes,
        // 1_200_000 ms.
        assertEquals("Resume S01E02", activity.text(R.id.detail_action_primary))
        activity.findViewById<View>(R.id.detail_action_primary).performClick()
        val nextUp = playerRequest(activity)
        assertEquals("episode-tides-102", nextUp.itemId)
        assertEquals(20 * 60_000L, nextUp.startPositionMs)
        // Picking season 2 replaces the episode row, so the test waits for Low Water before
        // clicking a card. Card 1 is expected to be episode-tides-202.
        activity.findViewById<View>(R.id.item_detail_season_1).performClick()
        waitUntil("season 2 episodes") { activity.row(R.id.detail_episode_recycler).texts().any { "Low Water" in it } }
        activity.row(R.id.detail_episode_recycler).getChildAt(1).performClick()
        val episode = playerRequest(activity)
        assertEquals("episode-tides-202", episode.itemId)
    }

    @Test
    fun trackChoicesBeforePlayingReachThePlayerRequest() {
        val activity = openMovie("movie-lighthouse", "The Lighthouse Keeper")
        val info = activity.row(R.id.item_detail_media_info_recycler)
        // Panels 0 and 1 are clicked first, then option 1 of the subtitle popup. With this
        // library's tracks the request must carry the movie's media source, audio index 1 and
        // subtitle index 3.
        waitUntil("media info panels") { info.childCount >= 3 }
        info.getChildAt(0).performClick()
        info.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.item_detail_action_subtitle).performClick()
        waitUntil("subtitle popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.item_detail_track_option_1).performClick()
        // Play is pressed only after the popup has closed, so the choice is in place before the
        // launch is built.
        waitUntil("popup closed") { !ShadowDialog.getLatestDialog().isShowing }
        activity.findViewById<View>(R.id.detail_action_primary).performClick()
        val request = playerRequest(activity).resolveRequest!!
        assertEquals("mediasource_movie-lighthouse", request.mediaSourceId)
        assertEquals(1, request.audioStreamIndex)
        assertEquals(3, request.subtitleStreamIndex)
    }

    @Test
    fun aSeasonOfMoreThan20EpisodesShowsRangesAndARangeShowsItsEpisodes() {
        // Episodes 4 to 25 are added to season 1, making 25. The chips then split them into groups
        // of ten, and the last group, 21–25, holds five.
        signInToLibrary("detail-long-season") { items ->
            for (n in 4..25) items.add(JsonParser.parseString(
                """{"Id":"episode-tides-1-$n","Type":"Episode","ParentId":"season-tides-1","IndexNumber":$n,"Name":"Tide $n"}""",
            ))
        }
        val activity = open(ItemDetailActivity.seriesIntent(context, "series-tides"))
        val ranges = activity.findViewById<ViewGroup>(R.id.item_detail_episode_range_row)
        // Both the count and isShown are awaited, because the chip row may fill before it becomes
        // visible.
        waitUntil("range chips") { ranges.childCount == 3 && ranges.isShown }
        assertEquals(listOf("1–10", "11–20", "21–25"), (0 until 3).map { (ranges.getChildAt(it) as TextView).text.toString() })
        val episodes = activity.row(R.id.detail_episode_recycler)
        // Before any chip is clicked, episode 11 is not in the row. Selecting the 11–20 chip
        // brings it in and marks that chip selected.
        assertFalse(episodes.texts().contains("Tide 11"))
        ranges.getChildAt(1).performClick()
        waitUntil("episode 11 shown") { episodes.texts().contains("Tide 11") }
        assertTrue(ranges.getChildAt(1).isSelected)
    }

    @Test
    fun versionAndAudioChoicesBeforePlayingReachThePlayerRequest() {
        signInToLibrary("detail-versions") { items ->
            items.map { it.asJsonObject }.first { it.get("Id").asString == "movie-paper" }.apply {
                add("Versions", JsonParser.parseString("""["Theatrical", "Director's Cut"]"""))
                add("Audio", JsonParser.parseString("""["eng", "fre"]"""))
            }
        }
        val activity = openMovie("movie-paper", "Paper Harbor")
        // Each popup is closed before the next button is clicked, so getLatestDialog always refers
        // to the popup just opened.
        for (button in listOf(R.id.item_detail_action_version, R.id.item_detail_action_audio)) {
            waitUntil("button $button") { activity.findViewById<View>(button).isShown }
            activity.findViewById<View>(button).performClick()
            waitUntil("popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.item_detail_track_option_1).performClick()
            waitUntil("popup closed") { !ShadowDialog.getLatestDialog().isShowing }
        }
        activity.findViewById<View>(R.id.detail_action_primary).performClick()
        // Choosing option 1 in both popups yields media source mediasource_movie-paper-2 and audio
        // index 2.
        val request = playerRequest(activity).resolveRequest!!
        assertEquals("mediasource_movie-paper-2", request.mediaSourceId)
        assertEquals(2, request.audioStreamIndex)
    }

    @Test
    fun returningFromThePlayerRefreshesProgress() {
        val activity = openMovie("movie-orbit", "Orbit of Ash")
        activity.findViewById<View>(R.id.detail_action_primary).performClick()
        val player = nextStarted(activity)
        // The server's stored position is changed while the player is open. 36_000_000_000 ticks
        // is 3_600_000 ms, one hour, so the refreshed label must start with 1:00:00.
        media.server.library["movie-orbit"]!!.getAsJsonObject("UserData").addProperty("PlaybackPositionTicks", 36_000_000_000L)
        // The result carries the flag saying progress may have changed, and the page is expected
        // to show the server's new position after receiving it.
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK,
            Intent().putExtra(PlaybackReturnRefresh.EXTRA_PROGRESS_MAY_HAVE_CHANGED, true))
        waitUntil("new progress") { activity.text(R.id.detail_progress_label).startsWith("1:00:00") }
    }

    @Test
    fun aMissingItemShowsNotFoundWithoutRetryOrActions() {
        // movie-gone is not in the library, so the page must show the not-found banner with no
        // retry and no primary action.
        val activity = open(ItemDetailActivity.movieIntent(context, "movie-gone"))
        waitUntil("banner") { activity.findViewById<View>(R.id.item_detail_error_banner).isShown }
        assertEquals(activity.getString(R.string.item_detail_banner_not_found), activity.text(R.id.item_detail_error_message))
        assertFalse(activity.findViewById<View>(R.id.item_detail_error_retry).isShown)
        assertFalse(activity.findViewById<View>(R.id.detail_action_primary).isShown)
    }

    @Test
    fun aRejectedFavoriteWriteRollsBackAndShowsTheError() {
        val activity = openMovie("movie-paper", "Paper Harbor")
        // Tokens are revoked after the page has loaded, so only the favorite write fails. Both the
        // view model's favorite and the server's flag must stay false.
        media.server.revokeTokens()
        activity.findViewById<View>(R.id.detail_icon_favorite).performClick()
        waitUntil("error shown") { activity.findViewById<View>(R.id.detail_status).isShown }
        assertFalse(activity.viewModel.state.value.item!!.userData.favorite)
        assertFalse(media.server.userData("movie-paper")!!.get("IsFavorite").asBoolean)
    }

    @Test
    fun playingWithAnExpiredSessionSignsOut() {
        val activity = openMovie("movie-orbit", "Orbit of Ash")
        // With tokens revoked, pressing play must start LoginActivity and clear the stored
        // identity instead of opening the player.
        media.server.revokeTokens()
        activity.findViewById<View>(R.id.detail_action_primary).performClick()
        val next = nextStarted(activity)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertNull(media.runtime.currentSessionIdentity())
    }
}

