package com.quanebex.visink.ui.mine

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.PlayerActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.mine.MineResumeCopy
import com.quanebex.visink.core.mine.MineResumeFormatting
import com.quanebex.visink.core.player.PlaybackLaunchPayload
import com.quanebex.visink.core.player.PlaybackRuntimeComposition
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.ui.person.PersonDetailActivity
import com.quanebex.visink.ui.search.SearchActivity
import com.quanebex.visink.press as pressAsTheViewRootDoes
import com.quanebex.visink.waitUntil
import org.junit.Assert.assertEquals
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

/** The Mine page against the stand-in: its rows, their routes, the stats and the top navigation. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    @get:Rule val media = MediaServerRule()

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Every test starts signed in; a failed sign-in fails here before anything else runs.
     */
    @Before
    fun signIn() = assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())

    private fun openMine(): MineActivity =
        Robolectric.buildActivity(MineActivity::class.java, MineActivity.intent(context, false)).setup().get().also { mine ->
            waitUntil("Mine loaded") { mine.coordinator.state.value.let { !it.statsLoading && !it.continueLoading && !it.recentLoading && !it.favoritePeopleLoading } }
        }

    private fun MineActivity.row(id: Int) = findViewById<RecyclerView>(id)
    private fun MineActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MineActivity.card(rowId: Int, position: Int): View {
        val row = row(rowId)
        // No pending adapter updates and no pending layout mean the holder at a position matches
        // the current data.
        waitUntil("the row laid out") { !row.hasPendingAdapterUpdates() && !row.isLayoutRequested }
        // Throws if the position is not laid out in the row.
        return row.findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun MineActivity.clickCard(rowId: Int, position: Int) {
        card(rowId, position).performClick()
        // Waits because starting the next activity can follow an asynchronous step after the
        // click.
        waitUntil("a started activity") { shadowOf(this).peekNextStartedActivity() != null }
    }

    /**
     * Sends down and up straight to the activity, unlike the imported alias.
     */
    private fun MineActivity.press(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Turns extras into a plain map, with no extras giving an empty map, so two intents' extras
     * compare by content.
     */
    private fun Intent.extrasMap() = extras?.let { b -> b.keySet().associateWith { b.get(it) } }.orEmpty()
    private fun assertStarted(expected: Intent, mine: MineActivity) {
        // Takes the next queued start, so each call checks a different started activity.
        val started = shadowOf(mine).nextStartedActivity
        assertEquals(expected.component, started.component)
        assertEquals(expected.extrasMap(), started.extrasMap())
    }

    @Test
    fun continueWatchingPlaysFromTheResumePointAndRefreshesOnReturn() {
        val mine = openMine()
        assertEquals(2, mine.row(R.id.mine_continue_row).adapter!!.itemCount)
        mine.clickCard(R.id.mine_continue_row, 0)
        // The player is started for a result, which is what triggers the refresh when it returns.
        val started = shadowOf(mine).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, started.intent.component!!.className)
        @Suppress("DEPRECATION")
        val payload = started.intent.getSerializableExtra(PlayerActivity.EXTRA_LAUNCH_PAYLOAD) as PlaybackLaunchPayload
        // The payload is resolved against the current playback runtime into the launch request; !!
        // requires that one is found.
        val request = PlaybackRuntimeComposition.takeLaunch(media.runtime.currentPlaybackRuntime(), payload)!!
        assertEquals("movie-orbit", request.itemId)
        assertEquals(30 * 60_000L, request.startPositionMs)

        // Counts resume reads so the reload after returning can be told apart from the first load.
        val resumeReads = { media.server.requests.count { "/Items/Resume" in it } }
        val before = resumeReads()
        // Returning RESULT_OK from the player is what makes the page reload continue watching.
        shadowOf(mine).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil("continue watching reloads") { resumeReads() > before && !mine.coordinator.state.value.continueLoading }
    }

    @Test
    fun cardsMovedByARowUpdateLetFocusReachTheirNewNeighboursAndNoFurther() {
        val mine = openMine()
        // Tides, played last, now leads continue watching: Orbit moves from first to second.
        mine.clickCard(R.id.mine_continue_row, 0)
        val started = shadowOf(mine).nextStartedActivityForResult
        // Records an unfinished playback of a Tides episode, making Tides the most recently
        // played.
        media.server.library.recordPlayback("episode-tides-102", 10 * 60 * 10_000_000L, stopped = false)
        shadowOf(mine).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil("Tides leads the row") {
            mine.row(R.id.mine_continue_row).findViewHolderForAdapterPosition(0)?.itemView
                ?.findViewById<TextView>(R.id.mine_continue_card_title)?.text?.toString() == "Tides of Merrow"
        }
        // Orbit of Ash, now at position 1, takes focus; left must reach Tides, now at position 0.
        mine.card(R.id.mine_continue_row, 1).requestFocus()
        mine.pressAsTheViewRootDoes(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(mine.card(R.id.mine_continue_row, 0).isFocused)

        // Series leaves Tides, once first of two, as the only recent card: right stays on it.
        mine.findViewById<View>(R.id.mine_filter_series).performClick()
        // Polls until the row shows a single card.
        waitUntil("series only") { mine.row(R.id.mine_recent_row).adapter!!.itemCount == 1 }
        mine.card(R.id.mine_recent_row, 0).requestFocus()
        mine.pressAsTheViewRootDoes(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(mine.card(R.id.mine_recent_row, 0).isFocused)
    }

    @Test
    fun aRevokedSessionWhenPlayingSignsOutToLogin() {
        val mine = openMine()
        media.server.revokeTokens()
        mine.clickCard(R.id.mine_continue_row, 0)
        assertEquals(LoginActivity::class.java.name, shadowOf(mine).nextStartedActivity.component!!.className)
        assertNull(media.runtime.currentSessionIdentity())
    }

    @Test
    fun recentFavoritesNarrowByTheFilterChipsAndAnEpisodeOpensItsSeries() {
        // Favoriting the episode makes three recent favorites: a movie, a series and an episode.
        media.server.library.setFavorite("episode-tides-102", true)
        val mine = openMine()
        val recent = { mine.coordinator.state.value.recentItems.map { it.id } }
        assertEquals(3, mine.row(R.id.mine_recent_row).adapter!!.itemCount)
        mine.findViewById<View>(R.id.mine_filter_movie).performClick()
        waitUntil("movies only") { recent() == listOf("movie-lighthouse") }
        mine.findViewById<View>(R.id.mine_filter_series).performClick()
        waitUntil("series only") { recent() == listOf("series-tides") }
        mine.findViewById<View>(R.id.mine_filter_episode).performClick()
        // Also waits on the adapter so card 0 is the episode and not a card left from the series
        // filter.
        waitUntil("episodes only") { mine.row(R.id.mine_recent_row).adapter!!.itemCount == 1 && recent() == listOf("episode-tides-102") }
        mine.clickCard(R.id.mine_recent_row, 0)
        // An episode card opens the detail page of its series, not of the episode.
        assertStarted(ItemDetailActivity.seriesIntent(context, "series-tides"), mine)
        mine.findViewById<View>(R.id.mine_filter_all).performClick()
        // The all chip restores all three favorites.
        waitUntil("all again") { recent().size == 3 }
    }

    @Test
    fun aFilterChipFocusedFromTheTopNavigationHoldsTheWindowFocus() {
        val mine = openMine()
        // Focus starts on the Mine tab of the top navigation.
        mine.findViewById<View>(R.id.primary_nav_mine).requestFocus()
        val chip = mine.findViewById<View>(R.id.mine_filter_movie)
        chip.requestFocus()
        // The window's focus is now the chip, so focus did not stay with the navigation.
        assertEquals(chip, mine.window.decorView.findFocus())
    }

    @Test
    fun aResumeSubtitleWrapsOnlyATimeLeftInTheRemainingText() {
        val copy = MineResumeCopy.from(context.resources)
        // An empty label with no progress and no position gives the pending text.
        assertEquals(copy.pending, MineResumeFormatting.resumeSubtitle("", 0.0, 0L, copy))
        // With no position, progress 0.42 gives 42 percent watched, joined to the label with a
        // middle dot.
        assertEquals("Movie · " + copy.watchedPercent(42), MineResumeFormatting.resumeSubtitle("Movie", 0.42, 0L, copy))
        // 30 minutes watched at 25 percent means 120 minutes in all, so 90 minutes remain, and the
        // empty label adds no prefix.
        assertEquals(copy.remaining(copy.minutes(90)), MineResumeFormatting.resumeSubtitle("", 0.25, 30 * 60_000L, copy))
    }

    @Test
    fun aFavoritePersonOpensTheirPage() {
        val mine = openMine()
        mine.clickCard(R.id.mine_people_row, 0)
        // The first favorite person is person-ada, opened with both the id and the name.
        assertStarted(PersonDetailActivity.intent(context, "person-ada", "Ada Brennan"), mine)
    }

    @Test
    fun statsShowRuntimeMonthlyAndFavoriteCounts() {
        val mine = openMine()
        assertEquals(context.getString(R.string.mine_minutes_format, 0), mine.text(R.id.mine_stat_runtime_value))
        assertEquals("0", mine.text(R.id.mine_stat_monthly_value))
        // Two favorites are counted for the stats.
        assertEquals("2", mine.text(R.id.mine_stat_favorites_value))
        assertEquals(context.getString(R.string.mine_stats_favorites_sub, 1, 1), mine.text(R.id.mine_stat_favorites_sub))
    }

    @Test
    fun topNavigationSwitchesPagesAndTheAccountMenuSignsOut() {
        val mine = openMine()
        // The first laid-out child of the row, which gets the initial focus.
        val firstContinueCard = mine.row(R.id.mine_continue_row).getChildAt(0)
        waitUntil("focus on the first continue card") { firstContinueCard.isFocused }
        shadowOf(mine).setCurrentFocus(firstContinueCard) // Robolectric's getCurrentFocus reads only this field
        // Up from a continue card moves to the Mine tab.
        mine.press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(mine.findViewById<View>(R.id.primary_nav_mine).isFocused)
        mine.press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil("back on the continue card") { firstContinueCard.isFocused }
        mine.findViewById<View>(R.id.primary_nav_search).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(mine).nextStartedActivity.component!!.className)
        // Leaving for Search finishes the Mine page.
        assertTrue(mine.isFinishing)

        // A fresh page, because the first one finished.
        val again = openMine()
        again.findViewById<View>(R.id.primary_nav_home).performClick()
        // Home is started with focusTopNavigation set, so focus starts on its top navigation.
        assertStarted(MainActivity.createHomeIntent(context, focusTopNavigation = true), again)

        val third = openMine()
        third.findViewById<View>(R.id.primary_avatar).performClick()
        waitUntil("the account menu") { third.findViewById<View>(R.id.account_menu_row_signout) != null }
        third.findViewById<View>(R.id.account_menu_row_settings).performClick()
        // Settings is started for a result, so the wait peeks the for-result queue.
        waitUntil("settings") { shadowOf(third).peekNextStartedActivityForResult() != null }
        assertStarted(MainActivity.createSettingsIntent(context), third)

        third.findViewById<View>(R.id.primary_avatar).performClick()
        waitUntil("the account menu") { third.findViewById<View>(R.id.account_menu_row_signout) != null }
        // Sign-out takes two steps: the row, then a confirmation that is polled for before
        // clicking.
        third.findViewById<View>(R.id.account_menu_row_signout).performClick()
        waitUntil("the confirmation") { third.findViewById<View>(R.id.account_menu_signout_confirm) != null }
        third.findViewById<View>(R.id.account_menu_signout_confirm).performClick()
        waitUntil("signed out to login") {
            shadowOf(third).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name
        }
        // Confirming sign-out clears the session identity as well as going to login.
        assertNull(media.runtime.currentSessionIdentity())
    }
}
