package com.quanebex.visink.ui.library

import android.content.Intent
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.quanebex.visink.MainActivity
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.editedLibrary
import com.quanebex.visink.press
import com.quanebex.visink.R
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.ui.mine.MineActivity
import com.quanebex.visink.ui.search.SearchActivity
import com.quanebex.visink.stubs.MediaServerStandIn
import com.quanebex.visink.waitUntil
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowInstrumentation

/** The library page as Home opens it (createIntent for a folder), against the media-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryCategoryTest {
    @get:Rule val media = MediaServerRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The last createIntent argument is false in every call here, and collections is true only in
     * the empty-folder tests. setup runs the activity through create, start and resume, so the
     * first load has been requested by the time this returns.
     */
    private fun open(folderId: String, title: String, collections: Boolean = false): LibraryCategoryActivity {
        val intent = LibraryCategoryActivity.createIntent(app, folderId, title, collections, false)
        return Robolectric.buildActivity(LibraryCategoryActivity::class.java, intent).setup().get()
    }

    /**
     * Reads the adapter's submitted list rather than the bound views, so items count even before
     * they are laid out on screen.
     */
    private fun LibraryCategoryActivity.titles(): List<String> =
        (grid.adapter as LibraryCategoryCardAdapter).currentList.map { it.title }

    /**
     * The isLoading check stops a list that only looks right, for example the unchanged list
     * before a reload finishes, from ending the wait early.
     */
    private fun LibraryCategoryActivity.awaitTitles(expected: List<String>) =
        waitUntil("titles $expected, have ${titles()}") { titles() == expected && !libraryFlow.uiState.value.isLoading }

    /**
     * Keeps only the folder item queries for the signed-in user, not genre or other lookups, so
     * the last entry is the latest grid query.
     */
    private fun LibraryCategoryActivity.itemRequests() =
        media.server.requests.filter { it.startsWith("GET /Users/${media.server.userId}/Items?ParentId=") }

    /** The overlay option or chip showing [label]. */
    private fun LibraryCategoryActivity.option(label: String): View {
        // Set by the walk and kept across polls; a later match in depth-first order overwrites an
        // earlier one, so the last shown TextView with exactly this text wins.
        var found: View? = null
        fun walk(v: View) {
            // isShown skips options of a hidden or closed overlay, so a stale option from an
            // earlier opening cannot be returned.
            if (v is TextView && v.isShown && v.text.toString() == label) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // The search is rerun on each poll because the overlay's options are added after the
        // trigger is clicked.
        waitUntil("option $label") { walk(findViewById(R.id.libcat_overlay_options)); found != null }
        return found!!
    }

    private fun LibraryCategoryActivity.click(id: Int) {
        // Waits for the view to be shown, since buttons and menu rows can appear only after
        // loading or after a menu opens.
        waitUntil("view $id") { findViewById<View>(id)?.isShown == true }
        findViewById<View>(id).performClick()
    }

    private fun LibraryCategoryActivity.poster(position: Int): View {
        // A view holder exists only once the RecyclerView has laid out that position, so this also
        // waits for binding to finish.
        waitUntil("poster $position") { grid.findViewHolderForAdapterPosition(position) != null }
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun LibraryCategoryActivity.started(): List<Intent> {
        val all = mutableListOf<Intent>()
        // nextStartedActivity removes each intent it returns, so every poll drains the whole queue
        // into the list; callers then assert single() for exactly one start or any() when several
        // may have been queued.
        waitUntil("a started activity") { generateSequence { shadowOf(this).nextStartedActivity }.forEach { all += it }; all.isNotEmpty() }
        return all
    }

    /**
     * Compares class names only, so package and extras are ignored.
     */
    private fun Intent.isFor(cls: Class<*>) = component?.className == cls.name

    /**
     * Both intents must carry extras; they match when the target class is the same and the key
     * sets and every value are equal, since Intent itself has no value equality.
     */
    private fun Intent.sameAs(expected: Intent) = isFor(Class.forName(expected.component!!.className)) &&
        expected.extras!!.keySet().let { keys -> keys == extras!!.keySet() && keys.all { extras!!.get(it) == expected.extras!!.get(it) } }

    @Test
    fun gridFillsFromTheServerAndLoadsTheNextPageWhenFocusNearsTheEnd() {
        // 14 more movies than the stand-in library holds, so the folder spans two of the flow's pages of 12.
        val paging = editedLibrary("library-paging") { items ->
            for (n in 10..23) items.add(JsonObject().apply {
                // Every extra movie sits in lib-movies, the folder the test opens, so all 14 are
                // counted in its total.
                addProperty("Id", "movie-extra-$n"); addProperty("Type", "Movie"); addProperty("ParentId", "lib-movies")
                addProperty("Name", "Extra $n"); addProperty("ProductionYear", 2000 + n)
                addProperty("DateCreated", "2023-01-$n" + "T12:00:00.0000000Z"); addProperty("RunTimeTicks", 60_000_000_000L)
            })
        }
        val big = MediaServerStandIn(libraryFile = paging).apply { start() }
        try {
            media.signIn(url = big.baseUrl)
            val page = open("lib-movies", "Movies")
            // 12 is the flow's page size, so the first request returns exactly 12 of the 17.
            waitUntil("first page") { page.titles().size == 12 }
            assertEquals(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"), page.titles().take(3))
            assertEquals("17 items", page.findViewById<TextView>(R.id.libcat_count).text.toString())
            var focused: View? = null
            // The first-poster focus retries on 32 ms delays, so the paused looper's clock is moved on.
            waitUntil("first poster focused") {
                // Each poll moves the paused clock 40 ms, past one 32 ms retry, so the delayed
                // focus attempt can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
                page.grid.focusedChild.also { focused = it } != null
            }
            // The first focused poster must be adapter position 0.
            assertEquals(0, page.grid.getChildAdapterPosition(focused!!))
            // Focus moving down a row (position 6, within the prefetch distance of the 12 loaded) loads the rest.
            page.poster(6).requestFocus()
            // The second page returns the remaining 5, taking the list from 12 to 17.
            waitUntil("second page") { page.titles().size == 17 }
            val paged = big.requests.filter { it.contains("Items?ParentId=lib-movies") }
            // Exactly two paged queries, at offsets 0 and 12, so focusing the near-end poster
            // loads the next page once and nothing repeats it.
            assertEquals(listOf("StartIndex=0&Limit=12", "StartIndex=12&Limit=12"), paged.map { Regex("StartIndex=\\d+&Limit=\\d+").find(it)!!.value })
        } finally {
            // Stopped in finally so the extra server is shut down even when an assertion fails.
            big.stop()
        }
    }

    @Test
    fun sortOverlayChangesTheFieldThenTheDirection() {
        media.signIn()
        val page = open("lib-movies", "Movies")
        page.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        val trigger = page.findViewById<View>(R.id.libcat_sort_btn)
        page.click(R.id.libcat_sort_btn)
        // Only waits for the option to appear, proving the overlay opened, without choosing it.
        page.option(app.getString(R.string.libcat_sort_name))
        // Back closes the open overlay (not the page) and hands focus back to the sort trigger.
        @Suppress("DEPRECATION") page.onBackPressed()
        waitUntil("sort overlay closed") { !page.findViewById<View>(R.id.libcat_overlay_container).isShown && trigger.isFocused }
        // The page still running shows that back was taken by the overlay.
        assertFalse(page.isFinishing)
        page.click(R.id.libcat_sort_btn)
        page.option(app.getString(R.string.libcat_sort_name)).performClick()
        // Sorting by name ascending puts The Lighthouse Keeper first, ahead of Orbit of Ash and
        // Paper Harbor.
        page.awaitTitles(listOf("The Lighthouse Keeper", "Orbit of Ash", "Paper Harbor"))
        assertEquals(View.GONE, page.findViewById<View>(R.id.libcat_overlay_container).visibility)
        // The sort button's label changes to the chosen field.
        assertEquals(app.getString(R.string.libcat_sort_name), page.findViewById<TextView>(R.id.libcat_sort_btn).text.toString())
        page.click(R.id.libcat_sort_btn)
        page.option(app.getString(R.string.libcat_sort_descending)).performClick()
        // Descending gives the exact reverse of the name order checked above.
        page.awaitTitles(listOf("Paper Harbor", "Orbit of Ash", "The Lighthouse Keeper"))
        // The field chosen earlier is kept when only the direction changes.
        assertTrue(page.itemRequests().last().contains("SortBy=SortName&SortOrder=Descending"))
    }

    @Test
    fun afterASortChangeRightFromTheLastChipReachesTheSortButton() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false) // a TV, so focus lands as with a remote
        media.signIn()
        val page = open("lib-movies", "Movies")
        page.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        page.click(R.id.libcat_sort_btn)
        page.option(app.getString(R.string.libcat_sort_name)).performClick()
        page.awaitTitles(listOf("The Lighthouse Keeper", "Orbit of Ash", "Paper Harbor"))
        // The studio facet is the last chip in the row; focus starts there after the sort reload
        // has changed the grid.
        page.findViewById<View>(R.id.libcat_facet_studio).requestFocus()
        page.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(page.findViewById<View>(R.id.libcat_sort_btn).isFocused)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so the options wrap onto as many rows as on screen
    fun everySortOptionIsOnScreenWhenFocused() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        media.signIn()
        val page = open("lib-movies", "Movies")
        page.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        page.click(R.id.libcat_sort_btn)
        // The official-rating option is the one the test must reach by pressing down.
        val last = page.option(app.getString(R.string.libcat_sort_official_rating))
        waitUntil("an option focused") { page.findViewById<View>(R.id.libcat_overlay_options).hasFocus() }
        // Up to ten down presses, stopping once the last option holds focus.
        repeat(10) { if (!last.isFocused) page.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue(last.isFocused)
        val shown = Rect()
        // A visible height equal to the full height means the focused option is not clipped by the
        // overlay's scrolling.
        assertTrue(last.getGlobalVisibleRect(shown) && shown.height() == last.height)
    }

    @Test
    fun contentFilterChipsReloadTheGrid() {
        media.signIn()
        val page = open("lib-movies", "Movies")
        page.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        page.click(R.id.libcat_chip_unplayed)
        // The unplayed filter leaves two of the three movies.
        page.awaitTitles(listOf("Orbit of Ash", "Paper Harbor"))
        val unplayed = page.findViewById<View>(R.id.libcat_chip_unplayed)
        // The chip stays selected and keeps focus after the reload.
        waitUntil("unplayed chip selected and focused") { unplayed.isSelected && unplayed.isFocused }
        page.click(R.id.libcat_chip_resumable)
        // Resumable narrows further to Orbit of Ash alone.
        page.awaitTitles(listOf("Orbit of Ash"))
        page.click(R.id.libcat_chip_all)
        page.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        // Four grid queries: the first load and the All chip send no Filters parameter, while
        // unplayed and resumable each send one.
        assertEquals(listOf(false, true, true, false), page.itemRequests().map { it.contains("Filters=") })
    }

    @Test
    fun genreFacetNarrowsTheGridAndItsClearOptionRestoresIt() {
        media.signIn()
        val page = open("lib-movies", "Movies")
        page.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        page.click(R.id.libcat_facet_genre)
        // Genre options come from the server, so the option is looked up by its genre name.
        page.option("Comedy").performClick()
        // Comedy leaves Paper Harbor only.
        page.awaitTitles(listOf("Paper Harbor"))
        // The facet shows the chosen genre in place of its default label.
        assertEquals("Comedy", page.findViewById<TextView>(R.id.libcat_facet_genre).text.toString())
        page.click(R.id.libcat_facet_genre)
        page.option(app.getString(R.string.libcat_facet_genre_all)).performClick()
        page.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        // At least one genre lookup reached the server, which is where the overlay's options were
        // filled from.
        assertTrue(media.server.requests.any { it.startsWith("GET /Genres?") })
    }

    @Test
    fun cardsOpenMovieAndSeriesDetail() {
        media.signIn()
        val movies = open("lib-movies", "Movies")
        movies.awaitTitles(listOf("Orbit of Ash", "The Lighthouse Keeper", "Paper Harbor"))
        // Position 1 holds The Lighthouse Keeper, so the movie intent must name movie-lighthouse.
        movies.poster(1).performClick()
        assertTrue(movies.started().single().sameAs(ItemDetailActivity.movieIntent(app, "movie-lighthouse")))
        val shows = open("lib-shows", "Shows")
        shows.awaitTitles(listOf("Tides of Merrow"))
        // A series card opens the series form of the detail intent instead of the movie one.
        shows.poster(0).performClick()
        assertTrue(shows.started().single().sameAs(ItemDetailActivity.seriesIntent(app, "series-tides")))
    }

    @Test
    fun anEmptyFolderShowsTheEmptyState() {
        media.signIn()
        val page = open("lib-movies", "Collections", collections = true)
        waitUntil("empty state") { page.findViewById<View>(R.id.libcat_empty_container).isShown }
        assertEquals(app.getString(R.string.libcat_empty_media), page.findViewById<TextView>(R.id.libcat_empty_msg).text.toString())
        // The grid is empty as well as the empty-state view being shown.
        assertEquals(0, page.grid.adapter!!.itemCount)
    }

    @Test
    fun downFromAnEmptyResultLeavesFocusOnTheFilterChips() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        media.signIn()
        val page = open("lib-movies", "Collections", collections = true)
        // With nothing in the grid, initial focus lands on the filter chip row.
        waitUntil("empty state with a chip focused") { page.findViewById<View>(R.id.libcat_empty_container).isShown && page.chipRow.hasFocus() }
        page.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down has no poster to go to, so focus stays in the chip row.
        assertTrue(page.chipRow.hasFocus())
    }

    @Test
    fun topNavigationLeavesForHomeSearchAndMine() {
        media.signIn()
        for ((tab, target) in listOf(R.id.libcat_nav_home to MainActivity::class.java,
            R.id.libcat_nav_search to SearchActivity::class.java, R.id.libcat_nav_mine to MineActivity::class.java)) {
            // A fresh page for each tab, because the clicked one finishes.
            val page = open("lib-movies", "Movies")
            page.click(tab)
            assertTrue(page.started().single().isFor(target))
            // Leaving by the top navigation finishes the library page after starting the target.
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun accountMenuOpensSettingsAndSignsOut() {
        media.signIn()
        val page = open("lib-movies", "Movies")
        page.click(R.id.libcat_avatar)
        // Clicking the avatar presents the account menu overlay on this page.
        assertTrue(AccountMenuOverlayView.isPresented(page))
        page.click(R.id.account_menu_row_settings)
        assertTrue(page.started().single().sameAs(MainActivity.createSettingsIntent(app)))
        page.click(R.id.libcat_avatar)
        page.click(R.id.account_menu_row_signout)
        page.click(R.id.account_menu_signout_confirm)
        // any() because the queue may hold the settings start or others besides login.
        assertTrue(page.started().any { it.isFor(LoginActivity::class.java) })
        // Sign-out clears the runtime's session identity.
        assertEquals(null, media.runtime.currentSessionIdentity())
    }

    @Test
    fun aRevokedSessionReturnsToLoginAndAnUnreachableServerShowsTheLoadErrorWithRetry() {
        media.signIn()
        media.server.revokeTokens()
        // With tokens revoked, opening the page alone leads to login without any click.
        assertTrue(open("lib-movies", "Movies").started().any { it.isFor(LoginActivity::class.java) })
        media.signIn()
        // A stopped server makes every request fail to connect, which must show the load error
        // rather than sign out.
        media.server.stop()
        val page = open("lib-movies", "Movies")
        waitUntil("error state") { page.findViewById<View>(R.id.libcat_error_container).isShown }
        assertEquals(app.getString(R.string.libcat_load_error), page.findViewById<TextView>(R.id.libcat_error_msg).text.toString())
        // Focus moves to the retry button so a remote can retry straight away.
        waitUntil("retry focused") { page.findViewById<View>(R.id.libcat_error_retry).isFocused }
    }
}
