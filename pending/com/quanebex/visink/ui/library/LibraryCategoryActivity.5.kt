package com.quanebex.visink.ui.library

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibraryFlowPhase
import com.quanebex.visink.core.library.LibraryFlowUiState
import com.quanebex.visink.core.library.LibraryItem
import kotlinx.coroutines.launch
import java.util.Locale

class LibraryCategoryActivity : AppCompatActivity() {

    private var previewMode: PreviewMode = PreviewMode.LIVE

    private lateinit var titleView: TextView
    private lateinit var countView: TextView
    private lateinit var chipRow: ChipFlowLayout
    private lateinit var sortBtn: TextView
    private lateinit var grid: LibraryCategoryGridView
    private lateinit var loading: LibraryLoadingSkeletonView
    private lateinit var emptyContainer: android.widget.LinearLayout
    private lateinit var emptyMsg: TextView
    private lateinit var errorContainer: android.widget.LinearLayout
    private lateinit var errorMsg: TextView
    private lateinit var errorRetry: TextView

    private lateinit var adapter: LibraryCategoryCardAdapter

    private var pendingLibraryFocusId: Int? = null
    private var didRequestInitialPosterFocus = false
    private var awaitingInitialPosterFocus = false
    private var didRequestInitialLoadingFocus = false
    private var didRequestInitialEmptyFocus = false
    private var renderedChipSignature: String? = null
    private var renderedFlowItemsSource: List<LibraryItem>? = null
    private var renderedFlowCards: List<LibraryCategoryCard>? = null
    private var renderedDesignPoseToolbar = false

    private var overlayFocusRestore: View? = null

    private fun renderLibraryState(state: LibraryFlowUiState) {
        if (titleView.text.toString() != state.folderTitle) {
            titleView.text = state.folderTitle
        }
        // A total of zero or less shows no count; 12345 is grouped per the default locale, e.g.
        // "12,345".
        val countText = if (state.totalCount <= 0) {
            ""
        } else {
            getString(
                R.string.library_count_items,
                String.format(Locale.getDefault(), "%,d", state.totalCount),
            )
        }
        if (countView.text.toString() != countText) {
            countView.text = countText
        }

        renderLibraryAtmosphere(
            if (previewMode.isFlowPreview()) {
                null
            } else {
                state.atmosphereBackgroundArtwork
            },
        )

        val sortLabelStr = LibraryCategoryCopy.sortChipLabel(this, state.sort)
        if (sortBtn.text.toString() != sortLabelStr) {
            sortBtn.text = sortLabelStr
        }

        if (isDesignSortPose()) {
            renderDesignSortPoseToolbar()
        } else {
            renderProductionChips(state)
        }

        // Cards are rebuilt and resubmitted only when the item list differs by equality; an equal
        // list only retries a pending chip focus.
        if (renderedFlowItemsSource != state.items) {
            renderedFlowItemsSource = state.items
            val cards = state.items.map { toLibraryCard(it) }
            renderedFlowCards = cards
            // The focused id and the pending chip id are captured before submitting, because the
            // callback runs after the diff commits and the field may have changed by then.
            val stableFocusedId = focusedLibraryItemId()
            val refocusPendingId = pendingLibraryFocusId
            adapter.submitList(cards) {
                relinkLibraryGridVerticalFocus()
                if (refocusPendingId != null) {
                    grid.resetToPageOrigin()
                    // Focus is requested right away and again on the next grid message, so it
                    // lands even if the grid's relayout would otherwise take it.
                    fun reFocusChip() {
                        chipRow.findViewById<View>(refocusPendingId)?.requestFocus()
                        pendingLibraryFocusId = null
                    }
                    reFocusChip()
                    grid.post { reFocusChip() }
                } else {
                    restoreLibraryItemFocus(stableFocusedId)
                    grid.recenterFocusedPosterAfterLayout()
                    // The first poster is focused only once the submitted cards are committed.
                    if (awaitingInitialPosterFocus) {
                        focusFirstPosterWhenReady()
                    }
                }
            }
        } else {
            restorePendingFlowFocusIfReady()
        }
        // The design focus position applies only in the sort-open preview; otherwise it is cleared
        // with null.
        adapter.setDesignFocusPosition(
            if (isDesignSortPose()) 2 else null,
        )

        loading.visibility =
            if (state.phase == LibraryFlowPhase.Loading && state.items.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Both panels are hidden first and then shown again only for the matching phase.
        emptyContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE

        // Filter-chip focus during loading is requested at most once, and only while no items are
        // shown.
        if (state.phase == LibraryFlowPhase.Loading && state.items.isEmpty() && !didRequestInitialLoadingFocus) {
            didRequestInitialLoadingFocus = true
            requestSelectedFilterChipFocus(state.selectedFilter)
        }

        when (state.phase) {
            LibraryFlowPhase.Empty -> {
                emptyContainer.visibility = View.VISIBLE
                emptyMsg.setText(R.string.libcat_empty_media)
                if (!didRequestInitialEmptyFocus) {
                    didRequestInitialEmptyFocus = true
                    requestSelectedFilterChipFocus(state.selectedFilter)
                }
            }

            LibraryFlowPhase.Error -> {
                errorContainer.visibility = View.VISIBLE
                errorMsg.text = state.fieldError?.ifBlank { null }
                    ?: getString(R.string.libcat_load_error)
                // Posted so the request runs after the container has been made visible in this
                // pass.
                errorRetry.post { errorRetry.requestFocus() }
            }

            else -> Unit
        }
        // Initial poster focus happens once per activity and never in the unwatched flow preview.
        if (state.phase == LibraryFlowPhase.Loaded &&
            state.items.isNotEmpty() &&
            !didRequestInitialPosterFocus &&
            previewMode != PreviewMode.FLOW_UNWATCHED
        ) {
            didRequestInitialPosterFocus = true
            requestInitialPosterFocus()
        }

        applyFlowPreviewStateIfNeeded(state)
        renderOverlay(state)
        dispatchLibraryRoute(state.routeEffect)
    }

    private fun restorePendingFlowFocusIfReady() {
        val pendingId = pendingLibraryFocusId ?: return
        // Focus is restored only once the adapter holds the latest cards; otherwise the submit
        // callback handles it.
        if (adapter.currentList != renderedFlowCards) return
        chipRow.findViewById<View>(pendingId)?.apply {
            requestFocus()
            pendingLibraryFocusId = null
        }
    }

    private fun renderProductionChips(state: LibraryFlowUiState) {
        renderedDesignPoseToolbar = false
        // The chip row is rebuilt only when filters, facets or sort change.
        val signature = buildString {
            append(state.capabilities.filters.joinToString())
            append('|')
            append(state.capabilities.facetKinds.joinToString())
            append('|')
            append(state.selectedFilter)
            append('|')
            append(
                state.selectedFacets.entries.joinToString {
                    "${it.key}:${it.value.id}"
                },
            )
            append('|')
            append(state.sort)
            append('|')
            append(state.sortDirection)
        }
        // The order of selected facet entries is part of the signature, so a reordered map also
        // rebuilds the row.
        if (signature == renderedChipSignature) return
        renderedChipSignature = signature
        chipRow.removeAllViews()

        for (filter in state.capabilities.filters) {
            addProductionChip(
                selectedFilterChipId(filter),
                LibraryCategoryCopy.filterLabel(this, filter),
                filter == state.selectedFilter,
            ) {
                // The chip id is stored so focus can return to this chip after the row or grid is
                // rebuilt.
                pendingLibraryFocusId = it.id
                lifecycleScope.launch { selectLibraryFilter(this@LibraryCategoryActivity, filter) }
            }
        }

        for (kind in state.capabilities.facetKinds) {
            val selected = state.selectedFacets[kind]
            val chipId = when (kind) {
                LibraryFacetKind.Genre -> R.id.libcat_facet_genre
                LibraryFacetKind.Studio -> R.id.libcat_facet_studio
            }
            val label = selected?.title ?: LibraryCategoryCopy.facetLabel(this, kind)
            addProductionChip(chipId, label, selected != null) {
                // The facet chip is kept so focus can be restored to it when the overlay closes.
                overlayFocusRestore = it
                lifecycleScope.launch { selectLibraryFacet(this@LibraryCategoryActivity, kind) }
            }
        }

        addProductionSortTrigger(state)
        wireProductionChipRowFocus()
        // Posted so the newly added chips exist before focus is requested.
        pendingLibraryFocusId?.let { target ->
            chipRow.post {
                chipRow.findViewById<View>(target)?.requestFocus()
                pendingLibraryFocusId = null
            }
        }
    }

    private fun addProductionSortTrigger(state: LibraryFlowUiState) {
        configureProductionSortTrigger()
        val label = LibraryCategoryCopy.sortChipLabel(this, state.sort)
        sortBtn.text = label
        sortBtn.isSelected = false
        sortBtn.contentDescription = "library.control." + sortBtn.text
        // The sort trigger is always the last child, after filter and facet chips.
        chipRow.addView(sortBtn)
    }

    // Links the visible, focusable chips left/right to each other, down to the grid and up to home.
    private fun wireProductionChipRowFocus() {
        val chips = (0 until chipRow.childCount)
            .map { chipRow.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE && it.isFocusable }
        chips.forEachIndexed { index, chip ->
            chip.nextFocusLeftId = chips.getOrNull(index - 1)?.id ?: chip.id
            chip.nextFocusRightId = chips.getOrNull(index + 1)?.id ?: chip.id
            chip.nextFocusDownId = R.id.libcat_grid
            chip.nextFocusUpId = R.id.libcat_nav_home
        }
    }

    private fun isDesignSortPose(): Boolean =
        previewMode == PreviewMode.FLOW_SORT_OPEN

}
