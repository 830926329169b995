package com.quanebex.visink.ui.library

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFilter
import java.util.Locale

class LibraryCategoryActivity : AppCompatActivity() {
    private lateinit var rootView: View

    private lateinit var countView: TextView

    lateinit var grid: LibraryCategoryGridView

    private var previewMode = PreviewMode.NONE

    private var settings = LibraryBrowseSettings()

    private val loadedItems = mutableListOf<LibraryCategoryCard>()
    private lateinit var adapter: LibraryCategoryCardAdapter

    private var totalCount = 0
    private var containsCollections = false
    private var listsCollectionItems = false
    private val chipViews = mutableListOf<TextView>()

    private data class ChipDef(val label: String, val filter: LibraryFilter?, val ghost: Boolean = false, val rid: Int)

    private fun applyPreviewState() {
        val items = previewItems()
        totalCount = items.size
        loadedItems.clear()
        loadedItems.addAll(items)
        // Focus is relinked in the commit callback so that it sees the newly submitted cards.
        adapter.submitList(items.toList()) {
            relinkLibraryGridVerticalFocus()
        }
        countView.text = getString(R.string.library_count_items, String.format(Locale.getDefault(), "%,d", 742))

        when (previewMode) {
            PreviewMode.CHIP_UNPLAYED -> {
                // The filter is set before renderChips so that the Unplayed chip is drawn as
                // selected.
                settings = settings.copy(filter = LibraryFilter.Unplayed)
                renderChips()
            }
            PreviewMode.CHIP_FOCUSED -> {
                // Posting defers the focus request until after layout, when the chips exist.
                rootView.post { chipViews.firstOrNull()?.requestFocus() }
            }
            PreviewMode.CARD_FOCUSED -> {
                // The holder at position 2 is null if that card is not laid out, and then nothing
                // is focused.
                rootView.post { grid.findViewHolderForAdapterPosition(2)?.itemView?.requestFocus() }
            }
            else -> Unit
        }
    }

    private fun previewItems(): List<LibraryCategoryCard> {
        // This always throws, so applyPreviewState never gets past fetching its items.
        error("Library acceptance content is debug-only.")
    }

    private fun applyDebugPreviewBrandAssets() {}

    companion object {
        fun createIntent(
            context: Context,
            parentId: String?,
            title: String,
            containsCollections: Boolean = false,
            listsCollectionItems: Boolean = false,
        ): Intent =
            Intent(context, LibraryCategoryActivity::class.java)
                .putExtra("libcat_parent_id", parentId)
                .putExtra("libcat_title", title)
                .putExtra("libcat_contains_collections", containsCollections)
                .putExtra("libcat_lists_collection_items", listsCollectionItems)
    }

    // Spreads the gap evenly across columns and adds top spacing from the second row on.
    private class GridSpacingDecoration(
        private val span: Int,
        private val gap: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            // A view being removed or not yet bound has no adapter position, so it gets no
            // offsets.
            if (pos < 0) return
            val col = pos % span
            // With span 3 and gap 12, the columns get left/right offsets of 0/8, 4/4 and 8/0, so
            // each loses 8 and all stay equal width.
            outRect.left = gap * col / span
            outRect.right = gap - gap * (col + 1) / span
            // Only the first row has no top gap.
            if (pos >= span) {
                outRect.top = gap
            }
        }
    }

    private enum class PreviewMode {
        NONE,
        IDLE,
        CHIP_UNPLAYED,
        CHIP_FOCUSED,
        CARD_FOCUSED,
        FLOW_INITIAL,
        FLOW_UNWATCHED,
        FLOW_SORT_OPEN,
        FLOW_GENRE_OPEN,
        FLOW_PAGED,
        FLOW_LOADING,
        FLOW_EMPTY,
        FLOW_ERROR;

        /**
         * This is true exactly for the FLOW_ modes.
         */
        val isFlowPreview: Boolean
            get() = this == FLOW_INITIAL ||
                this == FLOW_UNWATCHED ||
                this == FLOW_SORT_OPEN ||
                this == FLOW_GENRE_OPEN ||
                this == FLOW_PAGED ||
                this == FLOW_LOADING ||
                this == FLOW_EMPTY ||
                this == FLOW_ERROR

        companion object {
            fun fromIntent(intent: Intent): PreviewMode {
                // The first flag that is true wins, so the error, empty and loading states
                // override every other preview flag.
                return when {
                    intent.getBooleanExtra("preview_flow_error", false) -> FLOW_ERROR
                    intent.getBooleanExtra("preview_flow_empty", false) -> FLOW_EMPTY
                    intent.getBooleanExtra("preview_flow_loading", false) -> FLOW_LOADING
                    intent.getBooleanExtra("preview_flow_genre_open", false) -> FLOW_GENRE_OPEN
                    intent.getBooleanExtra("preview_flow_sort_open", false) -> FLOW_SORT_OPEN
                    intent.getBooleanExtra("preview_flow_paged", false) -> FLOW_PAGED
                    intent.getBooleanExtra("preview_flow_unwatched", false) -> FLOW_UNWATCHED
                    intent.getBooleanExtra("preview_flow_initial", false) -> FLOW_INITIAL
                    intent.getBooleanExtra("preview_card_focused", false) -> CARD_FOCUSED
                    intent.getBooleanExtra("preview_chip_focused", false) -> CHIP_FOCUSED
                    intent.getBooleanExtra("preview_chip_unplayed", false) -> CHIP_UNPLAYED
                    intent.getBooleanExtra("preview_idle", false) -> IDLE
                    else -> NONE
                }
            }
        }
    }

}
