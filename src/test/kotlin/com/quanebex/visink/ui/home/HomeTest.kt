/*
 * Drives the home screen of MainActivity against media.server. It covers rows filling from the
 * server, D-pad focus and paging along library rows, the hero's actions and carousel, and layout
 * overlap. It also covers top navigation and the account menu's server switching and sign-out.
 * Cards are found through HomeRowsAdapter's current list, with the outer recycler scrolled so that
 * the row's inner recycler is bound. Started activities are read from Robolectric's queue, which
 * hands each intent out once, so tests drain it in click order. Some tests seed RecentServersStore
 * or start a second server, which they stop in finally.
 */
package com.quanebex.visink.ui.home

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.editedLibrary
import com.quanebex.visink.press
import com.quanebex.visink.PlayerActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.home.HomeFocusTarget
import com.quanebex.visink.core.navigation.PrimaryTopItem
import com.quanebex.visink.core.player.PlaybackLaunchPayload
import com.quanebex.visink.data.RecentServersStore
import com.quanebex.visink.stubs.MediaServerStandIn
import com.quanebex.visink.ui.HomeRowKind
import com.quanebex.visink.ui.HomeRowsAdapter
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.library.LibraryCategoryActivity
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.ui.mine.MineActivity
import com.quanebex.visink.ui.navigation.PrimaryTopNavigationView
import com.quanebex.visink.ui.search.SearchActivity
import com.quanebex.visink.waitUntil
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import java.time.Duration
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowInstrumentation

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val media = MediaServerRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() { media.signIn() }

    /**
     * setup() runs the activity through create, start, resume and visible; rows load afterwards.
     */
    private fun startHome(): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java, MainActivity.createHomeIntent(app),
    ).setup().get()

    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.home_rows_recycler)

    /**
     * Home counts as loaded once its list holds exactly two Library rows, the ones for lib-movies
     * and lib-shows.
     */
    private fun MainActivity.awaitRows() = waitUntil("home rows") {
        (rows().adapter as HomeRowsAdapter).currentList.count { it.kind == HomeRowKind.Library } == 2
    }

    /** The card view at [index] of the row of [kind] (the first such row, or the one for [folderId]). */
    private fun MainActivity.card(kind: HomeRowKind, index: Int, folderId: String? = null): View {
        val rows = rows()
        // The row is picked from the adapter's list once. Inside the wait, the outer list is
        // scrolled to that row each time because its view holder exists only while bound. The card
        // is then looked up by adapter position in that row's own recycler.
        val rowIndex = (rows.adapter as HomeRowsAdapter).currentList
            .indexOfFirst { it.kind == kind && (folderId == null || it.folderId == folderId) }
        var view: View? = null
        waitUntil("card $kind/$index") {
            rows.scrollToPosition(rowIndex)
            val holder = rows.findViewHolderForAdapterPosition(rowIndex) as? HomeRowsAdapter.RowViewHolder
            view = holder?.cards?.findViewHolderForAdapterPosition(index)?.itemView
            view != null
        }
        return view!!
    }

    private fun MainActivity.nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps it; a second read
        // would give the next intent or null.
        waitUntil("a started activity") { shadowOf(this).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * An intent with no component never matches.
     */
    private fun Intent.isFor(cls: Class<*>) = component?.className == cls.name

    @Test
    fun rowsFillFromTheServerAndFocusAlongARowIsRemembered() {
        val home = startHome()
        home.awaitRows()
        val rows = (home.rows().adapter as HomeRowsAdapter).currentList
        // Row order is fixed. The cards of lib-movies are compared as a set, so their order is not
        // checked.
        assertEquals(listOf("resume", "folders", "recent", "library:lib-movies", "library:lib-shows"), rows.map { it.id })
        assertEquals(listOf("movie-orbit", "episode-tides-102"), rows[0].cards.map { it.id })
        assertEquals(listOf("lib-movies", "lib-shows"), rows[1].cards.map { it.id })
        assertEquals(setOf("movie-lighthouse", "movie-orbit", "movie-paper"), rows[3].cards.map { it.id }.toSet())
        home.card(HomeRowKind.Library, 0, "lib-movies").requestFocus()
        // One press right from card 0 of lib-movies must leave the view model remembering card 1
        // of that row.
        home.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitWithClock("focus moved along the row") {
            home.viewModel.rememberedHomeFocusTarget() == HomeFocusTarget.LibraryCard("lib-movies", 1)
        }
    }

    /** Like waitUntil, but lets the clock run so that posted retries happen. */
    private fun waitWithClock(what: String, condition: () -> Boolean) = waitUntil(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    @Test
    fun focusMovingAlongALibraryRowPagesMoreIn() {
        // 20 more movies than the stand-in holds, so lib-movies spans three of Home's library pages of 10.
        val paging = editedLibrary("home-paging") { items ->
            for (n in 10..29) items.add(JsonParser.parseString(
                """{"Id":"movie-extra-$n","Type":"Movie","ParentId":"lib-movies","Name":"Extra $n","DateCreated":"2023-01-${n}T12:00:00.0000000Z"}""",
            ))
        }
        // The server is stopped in finally, so a failing assertion does not leave it running.
        val big = MediaServerStandIn(libraryFile = paging).apply { start() }
        try {
            media.signIn(url = big.baseUrl)
            val home = startHome()
            home.awaitRows()
            fun loaded() = (home.rows().adapter as HomeRowsAdapter).currentList
                .first { it.folderId == "lib-movies" }.cards.count { !it.isPlaceholder }
            // The first page holds 10 cards. One press right from card 0 must fetch the second
            // page, making 20.
            assertEquals(10, loaded())
            home.card(HomeRowKind.Library, 0, "lib-movies").requestFocus()
            home.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            waitUntil("second page") { loaded() == 20 }
            // Each lib-movies request's StartIndex and Limit are pulled out. Exactly two requests,
            // starting at 0 and 10 with Limit 10, means the press fetched one page and no third
            // page was requested yet.
            val paged = big.requests.filter { "ParentId=lib-movies" in it }
                .map { Regex("StartIndex=\\d+&Limit=\\d+").find(it)!!.value }
            assertEquals(listOf("StartIndex=0&Limit=10", "StartIndex=10&Limit=10"), paged)
        } finally {
            big.stop()
        }
    }

    @Test
    fun heroPlaysFavoritesOpensDetailAndMoves() {
        val home = startHome()
        waitUntil("hero") { home.viewModel.uiState.value.homeFlow.hero != null }
        val hero = home.viewModel.uiState.value.homeFlow.hero!!
        // Clicks a hero button, takes the intent it started, checks that it targets the player and
        // returns its payload.
        fun play(id: Int): PlaybackLaunchPayload {
            home.findViewById<View>(id).performClick()
            val intent = home.nextStarted()
            assertTrue(intent.isFor(PlayerActivity::class.java))
            @Suppress("DEPRECATION")
            return intent.getSerializableExtra(PlayerActivity.EXTRA_LAUNCH_PAYLOAD) as PlaybackLaunchPayload
        }
        val resume = play(R.id.action_primary).command
        assertEquals(hero.id, resume.itemId)
        // A positive position is required first so the conversion check means something. At 10_000
        // ticks per millisecond, 1 ms is 10_000 ticks.
        assertTrue(hero.effectiveResumePositionMs > 0)
        assertEquals(hero.effectiveResumePositionMs * 10_000, resume.resumeTicks)
        // Restart launches the same hero with 0 resume ticks.
        assertEquals(0L, play(R.id.action_restart).command.resumeTicks)

        val favorite = home.findViewById<TextView>(R.id.action_favorite)
        // The toggle is checked against the hero's starting state, so the test holds whether or
        // not the hero begins as a favorite.
        val wasFavorite = hero.userData.favorite
        favorite.performClick()
        waitUntil("favorite on the server") {
            media.server.userData(hero.id)?.get("IsFavorite")?.asBoolean == !wasFavorite
        }
        // After the toggle the button offers the opposite action. A hero that was a favorite now
        // shows action_favorite; otherwise it shows action_unfavorite.
        val shown = home.getString(if (wasFavorite) R.string.action_favorite else R.string.action_unfavorite)
        // On timeout the error is rethrown with the button text and the current hero state, to
        // show which of the two lagged.
        try { waitUntil("favorite shown") { favorite.text.toString() == shown } } catch (e: AssertionError) {
            throw AssertionError("${favorite.text} != $shown; ${home.viewModel.uiState.value.homeFlow.hero}", e)
        }

        home.findViewById<View>(R.id.action_info).performClick()
        assertTrue(home.nextStarted().isFor(ItemDetailActivity::class.java))

        // The carousel needs at least two heroes so that next can move to index 1; previous must
        // then return to 0.
        assertTrue(home.viewModel.uiState.value.homeFlow.heroCarousel.size > 1)
        home.findViewById<View>(R.id.home_carousel_next).performClick()
        waitUntil("next hero") { home.viewModel.uiState.value.homeFlow.heroIndex == 1 }
        home.findViewById<View>(R.id.home_carousel_previous).performClick()
        waitUntil("previous hero") { home.viewModel.uiState.value.homeFlow.heroIndex == 0 }
    }

    @Test
    fun favoriteKeepsFocusWhileItsWriteRuns() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false) // a TV, so focus moves as with a remote
        val home = startHome()
        waitUntil("hero") { home.viewModel.uiState.value.homeFlow.hero != null }
        val favorite = home.findViewById<TextView>(R.id.action_favorite)
        val before = favorite.text.toString()
        // requestFocus must succeed, or the later focus check would prove nothing.
        assertTrue(favorite.requestFocus())
        favorite.performClick()
        // Both the new text and an empty in-flight set are awaited, so focus is checked after the
        // write has finished and the button has been updated.
        waitUntil("favorite written") {
            favorite.text.toString() != before &&
                home.viewModel.uiState.value.homeFlow.favoriteInFlightItemIds.isEmpty()
        }
        assertTrue(favorite.isFocused)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes
    fun heroTextsAndTheFirstRowTitleDoNotOverlapWithTheFirstRowFocused() {
        val home = startHome()
        home.awaitRows()
        val hint = home.findViewById<TextView>(R.id.home_status)
        waitUntil("hint") { hint.isShown && hint.text.toString() == home.getString(R.string.main_msg_home_loaded_help) }
        // Asked again until it holds: Home places its own first focus once its content has loaded.
        waitWithClock("hero risen with the row") {
            // Focus is requested again on each attempt unless card 0 of the resume row already
            // holds it. A negative translationY means the hero column has moved up with the
            // focused row.
            home.card(HomeRowKind.Resume, 0).run { isFocused || requestFocus() }
            home.findViewById<View>(R.id.home_hero_column).translationY < 0
        }
        // Builds the screen rectangle from getLocationOnScreen plus the view's width and height.
        fun View.onScreen() = IntArray(2).also(::getLocationOnScreen).let { Rect(it[0], it[1], it[0] + width, it[1] + height) }
        val title = home.rows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.home_row_title).onScreen()
        // The hint and the four hero buttons must each stay clear of the first row's title on
        // screen.
        for (id in listOf(R.id.home_status, R.id.action_primary, R.id.action_restart, R.id.action_favorite, R.id.action_info)) {
            val view = home.findViewById<View>(id)
            assertTrue("${home.resources.getResourceEntryName(id)} overlaps the row title", !Rect.intersects(title, view.onScreen()))
        }
    }

    @Test
    fun topNavigationOpensSearchAndMineAboveHomeAndHomeScrollsToTop() {
        val home = startHome()
        home.awaitRows()
        val nav = home.findViewById<PrimaryTopNavigationView>(R.id.home_primary_topnav)
        // Home must not finish when Search or Mine opens, so both open above it.
        nav.itemView(PrimaryTopItem.Search).performClick()
        assertTrue(home.nextStarted().isFor(SearchActivity::class.java))
        assertTrue(!home.isFinishing)
        nav.itemView(PrimaryTopItem.Mine).performClick()
        assertTrue(home.nextStarted().isFor(MineActivity::class.java))
        // Focus is first moved down to lib-shows, so pressing Home must both scroll the list back
        // to position 0 and leave focus on the Home item.
        home.card(HomeRowKind.Library, 0, "lib-shows").requestFocus()
        nav.itemView(PrimaryTopItem.Home).performClick()
        waitUntil("home at top") {
            nav.itemView(PrimaryTopItem.Home).isFocused &&
                (home.rows().layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition() == 0
        }
    }

    @Test
    fun libraryCardOpensTheLibraryAndMovieOrSeriesCardsOpenDetail() {
        val home = startHome()
        home.awaitRows()
        // The first Folders card opens a library category. A card in the lib-shows row and the
        // first recently added card both open item detail.
        home.card(HomeRowKind.Folders, 0).performClick()
        val library = home.nextStarted()
        assertTrue(library.isFor(LibraryCategoryActivity::class.java))
        home.card(HomeRowKind.Library, 0, "lib-shows").performClick()
        assertTrue(home.nextStarted().isFor(ItemDetailActivity::class.java))
        home.card(HomeRowKind.RecentlyAdded, 0).performClick()
        assertTrue(home.nextStarted().isFor(ItemDetailActivity::class.java))
    }

    /**
     * The menu counts as open once its identity name view can be found.
     */
    private fun MainActivity.openAccountMenu() {
        findViewById<PrimaryTopNavigationView>(R.id.home_primary_topnav).avatar.performClick()
        waitUntil("account menu") { findViewById<View>(R.id.account_menu_identity_name) != null }
    }

    private fun MainActivity.clickMenuRow(id: Int) {
        // A row may appear only after the click that reveals it, so the row is awaited before it
        // is clicked.
        waitUntil("menu row") { findViewById<View>(id) != null }
        findViewById<View>(id).performClick()
    }

    /**
     * Unlike texts() in the detail tests, this walk does not skip hidden views. It keeps every
     * TextView whose String tag starts with line:.
     */
    private fun MainActivity.menuRows(): List<TextView> {
        val found = mutableListOf<TextView>()
        fun walk(v: View) {
            if (v is TextView && (v.tag as? String)?.startsWith("line:") == true) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(findViewById(R.id.account_menu_panel))
        return found
    }

    @Test
    fun accountMenuShowsTheUserAndSwitchesToASecondServer() {
        val second = MediaServerStandIn.second().apply { start() }
        try {
            // Both servers are remembered, the second one first. The menu's list is later searched
            // for the second server's port.
            val recents = RecentServersStore(app)
            runBlocking {
                recents.remember(second.serverName, second.baseUrl, second.userName, second.password)
                recents.remember(media.server.serverName, media.server.baseUrl, media.server.userName, media.server.password)
            }
            val home = startHome()
            home.openAccountMenu()
            assertEquals(media.server.userName, home.findViewById<TextView>(R.id.account_menu_identity_name).text.toString())
            assertTrue(home.findViewById<TextView>(R.id.account_menu_identity_meta).text.contains(media.server.serverName))
            home.clickMenuRow(R.id.account_menu_row_switch_server)
            // The port part, such as :54321 for a base URL ending in that port, identifies the
            // second server's row by its tag or text. A trailing slash is trimmed first.
            val port = ":" + second.baseUrl.trimEnd('/').substringAfterLast(":")
            fun secondLine() = home.menuRows().firstOrNull { "${it.tag} ${it.text}".contains(port) }
            waitUntil("second server listed") { secondLine() != null }
            secondLine()!!.performClick()
            // The switch counts as done once the stored identity's server URL starts with the
            // second base URL. Home is then expected to restart, with MainActivity as the last
            // drained intent.
            waitUntil("switched") { media.runtime.currentSessionIdentity()?.serverUrl?.startsWith(second.baseUrl) == true }
            val started = mutableListOf<Intent>()
            waitUntil("home restarted") {
                // Every queued intent is drained on each check, because other activities may start
                // before the new home.
                generateSequence { shadowOf(home).nextStartedActivity }.forEach { started += it }
                started.lastOrNull()?.isFor(MainActivity::class.java) == true
            }
        } finally {
            second.stop()
        }
    }

    @Test
    fun accountMenuEditAndAddOpenLogin() {
        runBlocking { RecentServersStore(app).remember(media.server.serverName, media.server.baseUrl, media.server.userName, media.server.password) }
        val home = startHome()
        home.openAccountMenu()
        home.clickMenuRow(R.id.account_menu_row_switch_server)
        // Both edit-current and add-server must open LoginActivity; the menu is reopened between
        // them.
        home.clickMenuRow(R.id.account_menu_server_edit_current)
        assertTrue(home.nextStarted().isFor(LoginActivity::class.java))
        home.openAccountMenu()
        home.clickMenuRow(R.id.account_menu_row_switch_server)
        home.clickMenuRow(R.id.account_menu_add_server_row)
        assertTrue(home.nextStarted().isFor(LoginActivity::class.java))
    }

    @Test
    fun signOutReturnsToLoginAndClearsRecentServersOnlyWhenAsked() {
        val recents = RecentServersStore(app)
        // The first pass signs out without clearing. The second pass signs in again, because the
        // first left no session, and then asks to clear. Recents must be empty only after that
        // second pass.
        for (clear in listOf(false, true)) {
            if (clear) media.signIn()
            // A server is remembered in each pass, so an empty list can only come from the clear.
            runBlocking { recents.remember(media.server.serverName, media.server.baseUrl, media.server.userName, media.server.password) }
            val home = startHome()
            home.openAccountMenu()
            home.clickMenuRow(R.id.account_menu_row_signout)
            if (clear) home.clickMenuRow(R.id.account_menu_clear_history)
            home.clickMenuRow(R.id.account_menu_signout_confirm)
            val started = mutableListOf<Intent>()
            waitUntil("login") {
                generateSequence { shadowOf(home).nextStartedActivity }.forEach { started += it }
                // Any LoginActivity intent among those drained is enough, whatever else was
                // started.
                started.any { it.isFor(LoginActivity::class.java) }
            }
            assertEquals(null, media.runtime.currentSessionIdentity())
            assertEquals(clear, runBlocking { recents.load() }.isEmpty())
        }
    }
}
