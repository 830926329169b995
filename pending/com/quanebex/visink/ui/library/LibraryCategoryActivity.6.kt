package com.quanebex.visink.ui.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.core.library.LibraryContentFilter
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibraryFlowPhase
import com.quanebex.visink.core.library.LibraryFlowState
import com.quanebex.visink.core.library.LibraryFlowUiState
import kotlinx.coroutines.launch

class LibraryCategoryActivity : AppCompatActivity() {
    private lateinit var previewMode: PreviewMode
    private lateinit var libraryFlow: LibraryFlowState
    private lateinit var chipRow: ChipFlowLayout
    private lateinit var sortBtn: TextView
    private lateinit var grid: LibraryCategoryGridView

    private lateinit var adapter: LibraryCategoryCardAdapter
    private var renderedChipSignature: String? = null
    private var renderedDesignPoseToolbar: Boolean = false
    private var overlayFocusRestore: View? = null
    private var usesLegacyFlow: Boolean = false
    private var pendingLibraryFocusId: Int? = null
    private var awaitingInitialPosterFocus: Boolean = false
    private var initialPosterFocusAttempts: Int = 0
    private var didApplyFlowPreviewState: Boolean = false

    private fun renderDesignSortPoseToolbar() {
        sortBtn.text = getString(R.string.libcat_design_sort_label)
        sortBtn.contentDescription = "library.control." + sortBtn.text
        // Text and description refresh on every call, but the chip row is rebuilt only on the
        // first call until renderedDesignPoseToolbar is cleared.
        if (renderedDesignPoseToolbar) return
        renderedDesignPoseToolbar = true
        // Cleared because the row is about to hold design chips, no longer the set that signature
        // described.
        renderedChipSignature = null
        chipRow.removeAllViews()

        addProductionChip(
            chipId = R.id.libcat_chip_all,
            label = getString(R.string.library_filter_all),
            selected = true,
            onClick = {},
        ).also { configureDesignPoseChip(it, R.dimen.libcat_design_all_width, visualFocus = true) }

        addProductionChip(
            chipId = R.id.libcat_chip_unplayed,
            label = getString(R.string.library_filter_unplayed),
            selected = false,
            onClick = {},
        ).also { configureDesignPoseChip(it, R.dimen.libcat_design_unwatched_width) }

        addProductionChip(
            chipId = R.id.libcat_chip_resumable,
            label = getString(R.string.libcat_design_resumable),
            selected = false,
            onClick = {},
        ).also { configureDesignPoseChip(it, R.dimen.libcat_design_resumable_width) }

        configureDesignPoseSortTrigger()
        sortBtn.isSelected = false
        chipRow.addView(sortBtn)

        addProductionChip(
            chipId = R.id.libcat_facet_genre,
            label = LibraryCategoryCopy.facetLabel(this, LibraryFacetKind.Genre),
            selected = false,
            onClick = {},
        ).also { configureDesignPoseChip(it, R.dimen.libcat_design_genre_width) }

        addProductionChip(
            chipId = R.id.libcat_facet_studio,
            label = getString(R.string.libcat_design_studio_label),
            selected = true,
            onClick = {},
        ).also { configureDesignPoseChip(it, R.dimen.libcat_design_studio_width) }
    }

    private fun configureDesignPoseChip(
        chip: TextView,
        widthRes: Int,
        visualFocus: Boolean = false,
    ) {
        chip.layoutParams.width = resources.getDimensionPixelSize(widthRes)
        // Reassigning the same params object makes the view request a new layout; changing width
        // alone would not.
        chip.layoutParams = chip.layoutParams
        val padH = resources.getDimensionPixelSize(R.dimen.libcat_chip_padding_h)
        chip.setPadding(padH, 0, padH, 0)
        // getDimension returns pixels while the textSize setter takes sp, so dividing by
        // scaledDensity converts, e.g. 24px at 2.0 gives 12sp.
        chip.textSize = resources.getDimension(R.dimen.libcat_chip_text_size) / resources.displayMetrics.scaledDensity
        if (visualFocus) {
            chip.background = ContextCompat.getDrawable(this, R.drawable.libcat_chip_design_focus_background)
            chip.setTextColor(ContextCompat.getColor(this, R.color.focus_fg))
            chip.scaleX = 1.05f
            chip.scaleY = 1.05f
        }
    }

    private fun configureDesignPoseSortTrigger() {
        sortBtn.layoutParams = ViewGroup.LayoutParams(
            resources.getDimensionPixelSize(R.dimen.libcat_design_sort_width),
            resources.getDimensionPixelSize(R.dimen.libcat_chip_height),
        )
        val padH = resources.getDimensionPixelSize(R.dimen.libcat_chip_padding_h)
        sortBtn.setPadding(padH, 0, padH, 0)
        sortBtn.textSize = resources.getDimension(R.dimen.libcat_chip_text_size) / resources.displayMetrics.scaledDensity
        sortBtn.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_lib_sort_toolbar,
            0,
            R.drawable.ic_episode_detail_chevron_up,
            0,
        )
        sortBtn.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.libcat_sort_icon_gap)
    }

    private fun addProductionChip(
        chipId: Int,
        label: String,
        selected: Boolean,
        onClick: (TextView) -> Unit,
    ): TextView {
        // Inflated against chipRow without attaching so it gets that parent's layout params; it is
        // added once, explicitly, below.
        val chip = LayoutInflater.from(this).inflate(R.layout.item_libcat_chip, chipRow, false) as TextView
        chip.id = chipId
        chip.text = label
        chip.isSelected = selected
        chip.contentDescription = "library.control.$label"
        // Only facet chips carry the trailing chevron that marks a dropdown.
        if (chipId == R.id.libcat_facet_genre || chipId == R.id.libcat_facet_studio) {
            chip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lib_chevron_down, 0)
            chip.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.libcat_sort_icon_gap)
        }
        chip.setOnClickListener { onClick(chip) }
        chipRow.addView(chip)
        return chip
    }

    private fun focusedLibraryItemId(): String? {
        if (!::grid.isInitialized || !::adapter.isInitialized) return null
        val focused = grid.findFocus() ?: return null
        val holder = grid.findContainingViewHolder(focused) ?: return null
        // Becomes NO_POSITION (-1) while an update is pending, and getOrNull then yields null.
        val pos = holder.bindingAdapterPosition
        return adapter.currentList.getOrNull(pos)?.id
    }

    private fun restoreLibraryItemFocus(itemId: String?) {
        if (itemId.isNullOrBlank() || !::grid.isInitialized || !::adapter.isInitialized) return
        val index = adapter.currentList.indexOfFirst { item -> item.id == itemId }
        // The item is no longer in the list, for example after a filter change, so focus is left
        // as it is.
        if (index < 0) return
        // Only a holder that is laid out can take focus; off-screen positions are not scrolled
        // into view.
        grid.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
    }

    private fun requestInitialPosterFocus() {
        awaitingInitialPosterFocus = true
        initialPosterFocusAttempts = 0
        focusFirstPosterWhenReady()
    }

    private fun focusFirstPosterWhenReady() {
        if (!awaitingInitialPosterFocus || usesLegacyFlow) return
        // Falls back to the first attached child when position 0 has no holder yet.
        val poster = grid.findViewHolderForAdapterPosition(0)?.itemView ?: grid.getChildAt(0)
        if (poster != null) {
            awaitingInitialPosterFocus = false
            poster.requestFocus()
            return
        }
        // Retry a limited number of times while the grid lays out its first poster.
        if (initialPosterFocusAttempts < 12) {
            initialPosterFocusAttempts += 1
            grid.postDelayed({ focusFirstPosterWhenReady() }, 32L)
        }
    }

    private fun applyFlowPreviewStateIfNeeded(ui: LibraryFlowUiState) {
        if (!previewMode.isFlowPreview() || didApplyFlowPreviewState) return
        if (ui.phase != LibraryFlowPhase.Loaded) return
        // Set before applying so later Loaded emissions do not replay the preview.
        didApplyFlowPreviewState = true
        when (previewMode) {
            PreviewMode.FLOW_UNWATCHED -> {
                pendingLibraryFocusId = R.id.libcat_chip_unplayed
                lifecycleScope.launch {
                    libraryFlow.selectFilter(LibraryContentFilter.Unwatched)
                    // Posted so the focus request runs after the row's pending layout work.
                    chipRow.post {
                        chipRow.findViewById<View>(R.id.libcat_chip_unplayed)?.requestFocus()
                    }
                }
            }
            PreviewMode.FLOW_SORT_OPEN -> {
                overlayFocusRestore = sortBtn
                libraryFlow.openSortOverlay()
            }
            PreviewMode.FLOW_GENRE_OPEN -> {
                lifecycleScope.launch {
                    // Captured before the overlay opens so focus can return to the genre chip.
                    overlayFocusRestore = chipRow.findViewById<View>(R.id.libcat_facet_genre)
                    libraryFlow.loadFilterGroups()
                    libraryFlow.openFacetOverlay(LibraryFacetKind.Genre)
                }
            }
            else -> Unit
        }
    }

}
