/*
 * Exercises SearchActivity and SearchAllActivity against two test media servers: the rule's
 * server, on which the tests sign in, and a second one started before and stopped after each test.
 * Queries go in through submit, which opens the input, sets the text and fires the search action.
 * Results are read from the grid adapter's list without placeholders, and started activities are
 * taken from the shadow. The tests on cross-server results and session renewal call
 * aggregateBothServers before starting the activity, saving both servers with their passwords and
 * choosing the aggregated scope.
 */
package com.quanebex.visink.ui.search

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.R
import com.quanebex.visink.core.search.SearchScopePreference
import com.quanebex.visink.stubs.MediaServerStandIn
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.ui.person.PersonDetailActivity
import com.quanebex.visink.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val media = MediaServerRule()

    /**
     * The second server, which aggregate search queries alongside the rule's server.
     */
    private val second = MediaServerStandIn.second()

    @Before
    fun signIn() {
        // Started before the sign-in so it is reachable whenever a test saves it as a recent
        // server.
        second.start()
        media.signIn()
    }

    @After
    fun stopSecond() = second.stop()

    /** Both stand-ins saved as recent servers (as login saves them), the first signed in, aggregate search on. */
    private fun aggregateBothServers() = runBlocking {
        val recents = media.runtime.defaultComposition.runtimeServices.recentServersGateway!!
        // Clearing first leaves exactly these two servers in the recent list.
        recents.clearAll()
        recents.remember(second.serverName, second.baseUrl, second.userName, second.password)
        recents.remember(media.server.serverName, media.server.baseUrl, media.server.userName, media.server.password)
        media.runtime.searchScopePreferences.saveScopePreference(SearchScopePreference.Aggregated)
    }

    private fun SearchActivity.click(sourceItemId: String, server: String? = null) {
        val grid = findViewById<RecyclerView>(R.id.search_grid_recycler)
        // Matches the item id, and the server when one is given, since aggregate results can hold
        // the same id from both servers. A missing card gives -1, which never has a view holder,
        // so the wait cannot succeed.
        val position = (grid.adapter as SearchAdapter).currentList
            .indexOfFirst { it.sourceItemId == sourceItemId && (server == null || it.serverName == server) }
        waitUntil("card $sourceItemId") { grid.findViewHolderForAdapterPosition(position) != null }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun Activity.startedActivity(): Intent {
        var next: Intent? = null
        // Each read takes the intent off the shadow's queue, so the loop stops at the first one
        // and returns it.
        waitUntil("a started activity") { next = shadowOf(this).nextStartedActivity; next != null }
        return next!!
    }

    private fun start(): SearchActivity =
        Robolectric.buildActivity(SearchActivity::class.java, SearchActivity.intent(RuntimeEnvironment.getApplication(), true))
            .setup().get()

    /**
     * Placeholder entries are dropped, so sizes and ids count real results only.
     */
    private fun SearchActivity.items(): List<SearchItem> =
        (findViewById<RecyclerView>(R.id.search_grid_recycler).adapter as SearchAdapter).currentList
            .filterNot { it.placeholder }

    private fun SearchActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SearchActivity.submit(query: String) {
        // The container is clicked first, as a user opens the input, before the text is set and
        // the search action fired.
        findViewById<View>(R.id.search_input_container).performClick()
        val input = findViewById<SearchQueryEditText>(R.id.search_input)
        input.setText(query)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun typedQueryShowsMatchingItemsAndPeopleEmptyQueryRecommendsAndNoMatchShowsEmptyState() {
        val search = start()
        waitUntil("recommendations") { search.items().isNotEmpty() }
        // With no query, the section title names recommendations.
        assertEquals(search.getString(R.string.search_recommended), search.text(R.id.search_section_title))

        search.submit("orbit")
        waitUntil("results") { search.items().map { it.sourceItemId } == listOf("movie-orbit") }

        val container = search.findViewById<View>(R.id.search_input_container)
        container.requestFocus()
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        search.submit("Mei")
        waitUntil("people") { search.items().map { it.sourceItemId } == listOf("person-mei") }

        search.submit("zzz-nothing")
        waitUntil("empty state") { search.findViewById<View>(R.id.search_status_panel).visibility == View.VISIBLE }
        assertEquals(search.getString(R.string.search_status_no_results), search.text(R.id.search_status_title))
    }

    @Test
    fun recentQueriesAreSavedTrimmedDedupedCappedAndOfferedAsChipsThatSearch() {
        val search = start()
        // Entries are trimmed, kept newest first and capped at four, with duplicates compared
        // ignoring case. "ORBIT" replaces " orbit " (already trimmed to "orbit"), leaving harbor,
        // keeper, ORBIT, tides, paper, and the cap drops "paper".
        listOf(" orbit ", "paper", "tides", "ORBIT", "keeper", "harbor").forEach { search.submit(it) }
        val expected = listOf("harbor", "keeper", "ORBIT", "tides")
        assertEquals(expected, media.runtime.searchRecentQueries.loadRecentQueries())

        // A fresh activity must show the saved list as chips in the same order.
        val again = start()
        val chips = again.findViewById<android.widget.LinearLayout>(R.id.search_recent_chips)
        assertEquals(expected, (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        // Chip 3 is "tides"; searching it moves it to the front and leaves the other three in
        // order.
        chips.getChildAt(3).performClick()
        waitUntil("chip results") { again.items().map { it.sourceItemId } == listOf("series-tides") }
        assertEquals(listOf("tides", "harbor", "keeper", "ORBIT"), media.runtime.searchRecentQueries.loadRecentQueries())
    }

    @Test
    fun aggregateSearchShowsEachServersResultsAndOpeningAnotherServersResultConfirmsAndSwitches() {
        aggregateBothServers()
        val search = start()
        search.submit("orbit")
        // "orbit" matches movie-orbit on each server, one card apiece.
        waitUntil("results from both servers") { search.items().size == 2 }
        assertEquals(setOf(media.server.serverName, second.serverName), search.items().map { it.serverName }.toSet())
        assertEquals(search.getString(R.string.search_hits, 2, 2), search.text(R.id.search_count))
        // The breakdown lists each server with a count of 1.
        val breakdown = search.text(R.id.search_server_breakdown)
        assertTrue(breakdown, "${media.server.serverName} 1" in breakdown && "${second.serverName} 1" in breakdown)

        search.click("movie-orbit", media.server.serverName)
        // A card from the signed-in server opens item detail directly.
        assertEquals("movie-orbit", search.startedActivity().getStringExtra(ItemDetailActivity.EXTRA_ITEM_ID))

        // A card from the other server first asks to confirm a server switch.
        search.click("movie-orbit", second.serverName)
        val overlay = search.findViewById<View>(R.id.confirm_action_overlay)
        waitUntil("switch confirmation") { overlay.visibility == View.VISIBLE }
        // Backing out of the confirmation cancels it: no activity starts and the session stays on
        // the first server.
        search.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(null, shadowOf(search).nextStartedActivity)
        assertEquals(media.server.serverId, media.runtime.currentSessionIdentity()!!.serverId)

        search.click("movie-orbit", second.serverName)
        waitUntil("switch confirmation again") { overlay.visibility == View.VISIBLE }
        assertEquals(search.getString(R.string.search_switch_server_message, second.serverName), search.text(R.id.confirm_action_message))
        // Confirming switches the session to the second server and opens item detail.
        search.findViewById<View>(R.id.confirm_action_primary).performClick()
        val detail = search.startedActivity()
        assertEquals(ItemDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(second.serverId, media.runtime.currentSessionIdentity()!!.serverId)
    }

    @Test
    fun resultsOpenItemAndPersonDetailAndSeeAllShowsEveryResultWithServerTabs() {
        aggregateBothServers()
        val search = start()
        // "o" yields eight results across both servers while the preview shows six; See all opens
        // the full list.
        search.submit("o")
        waitUntil("preview of six") { search.items().size == 6 }
        assertEquals(search.getString(R.string.search_see_all_title, 8), search.text(R.id.search_see_all_title))
        search.findViewById<View>(R.id.search_see_all).performClick()
        val all = Robolectric.buildActivity(SearchAllActivity::class.java, search.startedActivity()).setup().get()
        val grid = all.findViewById<RecyclerView>(R.id.search_all_grid)
        waitUntil("all eight") { grid.adapter!!.itemCount == 8 }
        val tabs = all.findViewById<android.widget.LinearLayout>(R.id.search_all_tabs)
        // Three tabs: the third narrows the grid to the second server's four results, and the
        // second to the first server's.
        assertEquals(3, tabs.childCount)
        tabs.getChildAt(2).performClick()
        waitUntil("second server's four") { grid.adapter!!.itemCount == 4 }
        tabs.getChildAt(1).performClick()
        // Waits for both the filtered list and a bound first card before reading and clicking it.
        waitUntil("first server's card") {
            (grid.adapter as SearchAllAdapter).currentList.all { it.serverName == media.server.serverName } &&
                grid.findViewHolderForAdapterPosition(0) != null
        }
        val opened = (grid.adapter as SearchAllAdapter).currentList[0].sourceItemId
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(opened, all.startedActivity().getStringExtra(ItemDetailActivity.EXTRA_ITEM_ID))

        val container = search.findViewById<View>(R.id.search_input_container)
        container.requestFocus()
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        search.submit("Ada")
        // A person result opens person detail instead of item detail.
        waitUntil("person") { search.items().map { it.sourceItemId }.contains("person-ada") }
        search.click("person-ada", media.server.serverName)
        assertEquals(PersonDetailActivity::class.java.name, search.startedActivity().component!!.className)
    }

    @Test
    fun aRejectedSessionIsRenewedWithTheSavedPasswordAndAFailingServerLeavesTheOthersResults() {
        aggregateBothServers()
        // The first server now rejects the session's token and the second cannot be reached; the
        // first must still give its result using the saved password, while the breakdown shows 0
        // for the second.
        media.server.revokeTokens()
        second.stop()
        val search = start()
        search.submit("orbit")
        waitUntil("first server's result") { search.items().isNotEmpty() }
        assertEquals(listOf(media.server.serverName), search.items().map { it.serverName })
        assertTrue(search.text(R.id.search_server_breakdown).contains("${second.serverName} 0"))
    }

    @Test
    fun aRejectedSessionWithoutSavedPasswordAsksToSignInAgainAndLoginSignsOut() {
        // Without aggregateBothServers no password is saved, so the rejected session ends on the
        // status panel asking for sign-in.
        media.server.revokeTokens()
        val search = start()
        search.submit("orbit")
        waitUntil("authentication status") { search.findViewById<View>(R.id.search_status_panel).visibility == View.VISIBLE }
        assertEquals(search.getString(R.string.search_status_auth), search.text(R.id.search_status_title))
        search.findViewById<View>(R.id.search_status_action).performClick()
        assertEquals(LoginActivity::class.java.name, search.startedActivity().component!!.className)
        // Opening login also clears the current session.
        assertEquals(null, media.runtime.currentSessionIdentity())
    }
}
