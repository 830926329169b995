package com.quanebex.visink.ui.search

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.R
import com.quanebex.visink.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val media = MediaServerRule()

    @Before
    fun signIn() {
        media.signIn()
    }

    private fun start(): SearchActivity =
        Robolectric.buildActivity(SearchActivity::class.java, SearchActivity.intent(RuntimeEnvironment.getApplication(), true))
            .setup().get()

    private fun SearchActivity.items(): List<SearchItem> =
        (findViewById<RecyclerView>(R.id.search_grid_recycler).adapter as SearchAdapter).currentList
            .filterNot { it.placeholder }

    private fun SearchActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SearchActivity.submit(query: String) {
        findViewById<View>(R.id.search_input_container).performClick()
        val input = findViewById<SearchQueryEditText>(R.id.search_input)
        input.setText(query)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun typedQueryShowsMatchingItemsAndPeopleEmptyQueryRecommendsAndNoMatchShowsEmptyState() {
        val search = start()
        waitUntil("recommendations") { search.items().isNotEmpty() }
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
}
