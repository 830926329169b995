/*
 * Drives PersonDetailActivity under Robolectric against a test media server whose library gains 60
 * extra films casting person-ada, checking the header, the paged filmography grid, its filters,
 * focus handling and the intents the page starts. Each test signs in first, opens the page through
 * open or openAda, then clicks, sends key pairs or moves focus. It then reads back views, the
 * server's request log or the next intent the shadow recorded. openAda returns only once the
 * grid's adapter holds at least one card, so later assertions see loaded data.
 */
package com.quanebex.visink.ui.person

import android.content.Intent
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.editedLibrary
import com.quanebex.visink.R
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.search.SearchActivity
import com.quanebex.visink.waitUntil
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

/** The person page as item detail's cast row opens it, against a library where Ada has 60 more films. */
@RunWith(RobolectricTestRunner::class)
class PersonDetailTest {
    /**
     * The rule serves the library file prolificLibrary writes, so every test here sees the 60
     * extra films.
     */
    @get:Rule val media = MediaServerRule(prolificLibrary())

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test; any result other than Success fails the test before a page opens.
     */
    @Before
    fun signIn() = assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())

    /**
     * The name defaults to empty; openAda passes Ada's, and the unknown-person test passes its
     * own.
     */
    private fun open(personId: String, name: String = ""): PersonDetailActivity =
        Robolectric.buildActivity(PersonDetailActivity::class.java, PersonDetailActivity.intent(context, personId, name))
            .setup().get()

    private fun PersonDetailActivity.grid() = findViewById<RecyclerView>(R.id.person_detail_filmography)
    private fun PersonDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openAda() = open("person-ada", "Ada Brennan").also { page ->
        waitUntil("Ada's filmography") { page.grid().adapter!!.itemCount > 0 }
    }

    /**
     * A down event followed by an up event, the pair one remote key press produces.
     */
    private fun PersonDetailActivity.press(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Extras become a key-to-value map because Bundle has no value equality; an intent without
     * extras gives an empty map.
     */
    private fun Intent.extrasMap() = extras?.let { b -> b.keySet().associateWith { b.get(it) } }.orEmpty()
    private fun assertStarted(expected: Intent, page: PersonDetailActivity) {
        // Each read of nextStartedActivity takes the intent off the shadow's queue, so each
        // assertStarted call consumes one started activity.
        val started = shadowOf(page).nextStartedActivity
        assertEquals(expected.component, started.component)
        assertEquals(expected.extrasMap(), started.extrasMap())
    }

    @Test
    fun showsNameBirthAndBiography() {
        val page = openAda()
        assertEquals("Ada Brennan", page.text(R.id.person_detail_name))
        val meta = page.text(R.id.person_detail_meta)
        assertTrue(meta, meta.contains("1984") && meta.contains("Cork, Ireland"))
        assertEquals("Irish stage and screen actor.", page.text(R.id.person_detail_biography))
    }

    @Test
    fun filmographyFillsAPageAndGrowsAsFocusNearsItsEnd() {
        val page = openAda()
        // Only requests naming Ada as a person are filmography loads.
        val filmRequests = media.server.requests.filter { "PersonIds=person-ada" in it }
        // Opening alone is expected to make two loads, starting at 0 and 50, while the grid shows
        // 18 cards.
        assertEquals(listOf("StartIndex=0", "StartIndex=50"), filmRequests.map { Regex("StartIndex=\\d+").find(it)!!.value })
        assertEquals(18, page.grid().adapter!!.itemCount)
        waitUntil("initial focus on search") { page.findViewById<View>(R.id.person_detail_search).isFocused }
        // The first Down leaves the search button. Each of the next three must land in the grid,
        // and that walk down must bring the grid to 36 cards.
        page.press(KeyEvent.KEYCODE_DPAD_DOWN)
        repeat(3) {
            page.press(KeyEvent.KEYCODE_DPAD_DOWN)
            waitUntil("focus moves into the grid") { page.grid().focusedChild != null }
        }
        waitUntil("the second page") { page.grid().adapter!!.itemCount == 36 }
    }

    @Test
    fun focusLeavingALowerRowForAFilterWhileTheRowIsPinnedKeepsThePageUp() {
        val page = openAda()
        // Waits until no adapter update or layout is pending, so findViewHolderForAdapterPosition
        // returns a bound holder.
        waitUntil("the grid laid out") { !page.grid().hasPendingAdapterUpdates() && !page.grid().isLayoutRequested }
        // Robolectric's getCurrentFocus reads only the shadow's field: it is kept on the focused view, as Android does.
        val card = page.grid().findViewHolderForAdapterPosition(6)!!.itemView
        // Position 6 is a card below the first row, the lower row the test name refers to.
        card.requestFocus()
        shadowOf(page).setCurrentFocus(card)
        // The user presses up to the filters while the row is still pinned, a few frames after the card took focus.
        val focusedAt = SystemClock.uptimeMillis()
        val filter = page.findViewById<View>(R.id.person_detail_filter_all)
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // The callback re-posts itself every frame until 130 ms of uptime have passed
                // since the card took focus. Then it moves focus to the All filter and records it
                // on the shadow, as was done for the card.
                if (SystemClock.uptimeMillis() < focusedAt + 130) return Choreographer.getInstance().postFrameCallback(this)
                filter.requestFocus()
                shadowOf(page).setCurrentFocus(filter)
            }
        })
        // Idling 400 ms runs those frames and any later work the page posts; afterwards the filter
        // must still hold focus.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertTrue(filter.isFocused)
    }

    @Test
    fun filtersNarrowTheFilmographyToSeriesOrMovies() {
        val page = openAda()
        page.findViewById<View>(R.id.person_detail_filter_series).performClick()
        // The series filter leaves a single card.
        waitUntil("series only") { page.grid().adapter!!.itemCount == 1 }
        page.findViewById<View>(R.id.person_detail_filter_movies).performClick()
        waitUntil("movies only") { page.grid().adapter!!.itemCount == 18 }
        // A lambda, so each wait re-reads the current summary text.
        val summary = { page.text(R.id.person_detail_filmography_summary) }
        // After Movies the summary is formatted with 62 and 63; after All it is formatted with 63
        // and 63.
        assertEquals(context.getString(R.string.person_detail_filmography_summary, 62, 63), summary())
        page.findViewById<View>(R.id.person_detail_filter_all).performClick()
        waitUntil("all again") { summary() == context.getString(R.string.person_detail_filmography_summary, 63, 63) }
    }

    @Test
    fun aFilmOpensItsItemDetail() {
        val page = openAda()
        // Narrowing to series leaves only series-tides, so position 0 is known before it is
        // clicked.
        page.findViewById<View>(R.id.person_detail_filter_series).performClick()
        waitUntil("series only") { page.grid().adapter!!.itemCount == 1 }
        waitUntil("the grid laid out") { !page.grid().hasPendingAdapterUpdates() && !page.grid().isLayoutRequested }
        page.grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Idling lets the click's posted work start the activity before the shadow is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertStarted(ItemDetailActivity.seriesIntent(context, "series-tides"), page)
    }

    @Test
    fun searchLooksForThePersonAsAnActor() {
        val page = openAda()
        page.findViewById<View>(R.id.person_detail_search).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Search is expected to open prefilled with the person's name and scoped to actors.
        assertStarted(SearchActivity.intent(context, initialQuery = "Ada Brennan", actorScope = true), page)
    }

    @Test
    fun aPersonTheServerDoesNotKnowShowsTheErrorStateAndRetryKeepsFocus() {
        // The server does not know person-nobody, so loading ends on the error stage instead of
        // the grid.
        val page = open("person-nobody", "Nobody Known")
        waitUntil("the error stage") { page.findViewById<View>(R.id.person_detail_error_stage).visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.person_detail_error_not_found), page.text(R.id.person_detail_error_message))
        val retry = page.findViewById<View>(R.id.person_detail_retry)
        // Opening makes one read of the item; a count of 2 means the retry asked once more, and
        // Retry must still hold focus after that second failure.
        val reads = { media.server.requests.count { "/Items/person-nobody" in it } }
        retry.performClick()
        waitUntil("a failed retry keeps focus on Retry") { reads() == 2 && retry.isFocused }
    }

    companion object {
        /** The stand-in's library plus 60 movies with Ada in the cast, written next to the build output. */
        fun prolificLibrary(): String = editedLibrary("person-library") { items ->
            for (i in 1..60) items.add(JsonParser.parseString(
                """{"Id":"movie-extra-$i","Type":"Movie","ParentId":"lib-movies","Name":"Extra Film $i",
                "ProductionYear":2000,"DateCreated":"2020-01-01T00:00:00.0000000Z","RunTimeTicks":36000000000,
                "People":[{"Id":"person-ada","Role":"Role $i","Type":"Actor"}]}""",
            ))
        }
    }
}
