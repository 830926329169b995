package com.quanebex.visink.ui.library

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibraryFlowUiState
import com.quanebex.visink.core.library.LibraryItemsProvider
import com.quanebex.visink.core.library.LibraryOverlay
import com.quanebex.visink.core.library.LibrarySortDirection
import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import kotlinx.coroutines.launch

class LibraryCategoryActivity : AppCompatActivity() {

    private lateinit var chipRow: ChipFlowLayout

    private lateinit var overlayContainer: View

    private lateinit var overlayPanel: View

    private lateinit var overlayIcon: ImageView

    private lateinit var overlayTitle: TextView

    private lateinit var overlaySubtitle: TextView

    private lateinit var overlayDivider: View

    private lateinit var overlayOptions: LinearLayout

    private var overlayFocusRestore: View? = null

    private var renderedOverlay: LibraryOverlay? = null

    private fun flowPreviewProvider(): LibraryItemsProvider? {
        if (!previewMode.isFlowPreview()) {
            return null
        }
        // The debug fixtures are looked up by reflection instead of being referenced directly.
        return runCatching {
            val fixtures = Class.forName("com.quanebex.visink.ui.library.LibraryCategoryDebugFixtures")
            val instance = fixtures.getDeclaredField("INSTANCE").get(null)
            fixtures.getDeclaredMethod("flowProvider", String::class.java)
                .invoke(instance, previewMode.name) as LibraryItemsProvider
        }
            .getOrElse { error ->
                throw IllegalStateException(
                    "Debug Library flow content is unavailable: ${error.message}",
                )
            }
    }

    private fun previewSessionIdentity(): ProviderSessionIdentity =
        ProviderSessionIdentity(ProviderId("debug"), "debug-server", "debug-user", "Debug", "https://debug.invalid/emby", "Debug")

    private fun renderOverlay(state: LibraryFlowUiState) {
        val overlay = state.overlay
        // Each state emission calls this, so an unchanged overlay returns here instead of
        // rebuilding the options and moving focus again.
        if (overlay == renderedOverlay) return
        renderedOverlay = overlay
        if (overlay == null) {
            overlayOptions.clearFocus()
            overlayContainer.visibility = View.GONE
            setBaseLibraryFocusEnabled(true)
            // The restore target is cleared before posting, so a second close with no overlay in
            // between cannot refocus it. The post lets the request run after the container is gone
            // and the base views can take focus again.
            overlayFocusRestore?.let { restore ->
                overlayFocusRestore = null
                restore.post { restore.requestFocus() }
            }
            return
        }

        // Base focus is turned off before the overlay shows, so D-pad navigation stays inside the
        // panel.
        setBaseLibraryFocusEnabled(false)
        overlayContainer.visibility = View.VISIBLE
        positionOverlayPanel()
        (overlayContainer as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        overlayPanel.isFocusable = false
        overlayTitle.visibility = View.VISIBLE
        overlaySubtitle.visibility = View.VISIBLE
        overlayDivider.visibility = View.VISIBLE
        // Options are rebuilt from scratch for every overlay change, so earlier click handlers and
        // views never carry over.
        overlayOptions.removeAllViews()

        var selectedView: TextView? = null
        // In the design sort pose the options have empty click handlers, and the first one is
        // always the focus target.
        if (overlay == LibraryOverlay.Sort && isDesignSortPose()) {
            configureDesignSortPoseOverlay()
            val poseOptions = addDesignSortPoseOptions()
            DESIGN_POSE_SORT_OPTIONS.forEachIndexed { index, label ->
                val view = addOverlayOption(poseOptions, label, index == 0, compact = true) {}
                if (index == 0) {
                    view.id = R.id.libcat_dropdown_sort_recent
                    selectedView = view
                }
            }
        } else when (overlay) {
            LibraryOverlay.Sort -> {
                configureOverlayHeader(
                    widthRes = R.dimen.libcat_overlay_sort_width,
                    iconRes = R.drawable.ic_lib_sort,
                    title = getString(R.string.libcat_overlay_sort_title),
                    subtitle = LibraryCategoryCopy.sortSummary(this, state.sort, state.sortDirection),
                )

                val directionSection = addOverlaySection(getString(R.string.libcat_overlay_sort_direction))
                LibrarySortDirection.entries.forEach { direction ->
                    val view = addOverlayOption(
                        parent = directionSection,
                        label = LibraryCategoryCopy.sortDirectionLabel(this, direction),
                        selected = direction == state.sortDirection,
                    ) {
                        lifecycleScope.launch { viewModel.sortDirectionSelected(direction) }
                    }
                    // The entries always include the current direction, so this section always
                    // supplies the focus target for the Sort overlay.
                    if (direction == state.sortDirection) {
                        selectedView = view
                    }
                }

                val marker = addOverlaySection(getString(R.string.libcat_overlay_sort_by))
                state.capabilities.sorts.forEach { option ->
                    val view = addOverlayOption(
                        parent = marker,
                        label = LibraryCategoryCopy.sortOptionLabel(this, option),
                        selected = option == state.sort,
                    ) {
                        lifecycleScope.launch { viewModel.sortSelected(option) }
                    }
                    // The chosen sort option gets the id but not focus, which stays on the
                    // selected direction.
                    if (option == state.sort) {
                        view.id = R.id.libcat_dropdown_sort_recent
                    }
                }
            }

            is LibraryOverlay.Facet -> {
                val kind = overlay.kind
                val selected = state.selectedFacets[kind]
                configureOverlayHeader(
                    widthRes = when (kind) {
                        LibraryFacetKind.Genre -> R.dimen.libcat_overlay_genre_width
                        LibraryFacetKind.Studio -> R.dimen.libcat_overlay_studio_width
                    },
                    iconRes = when (kind) {
                        LibraryFacetKind.Genre -> R.drawable.ic_lib_tag
                        LibraryFacetKind.Studio -> R.drawable.ic_lib_studio
                    },
                    title = LibraryCategoryCopy.facetLabel(this, kind),
                    subtitle = selected?.title ?: LibraryCategoryCopy.facetClearLabel(this, kind),
                )

                val options = state.filterGroups.firstOrNull { it.kind == kind }?.options.orEmpty()
                // The loading and empty messages appear only when nothing is selected. A selected
                // facet with no loaded options still gets the clear option so it can be removed.
                if (state.isLoadingFilterGroups && options.isEmpty() && selected == null) {
                    addOverlayStatus(getString(R.string.libcat_overlay_loading, LibraryCategoryCopy.facetLabel(this, kind)))
                } else if (options.isEmpty() && selected == null) {
                    addOverlayStatus(getString(R.string.libcat_overlay_empty, LibraryCategoryCopy.facetLabel(this, kind)))
                } else {
                    val scope = addOverlaySection(getString(R.string.libcat_overlay_scope))
                    val clear = addOverlayOption(
                        parent = scope,
                        label = LibraryCategoryCopy.facetClearLabel(this, kind),
                        selected = selected == null,
                    ) {
                        lifecycleScope.launch { viewModel.facetCleared(kind) }
                    }
                    if (selected == null) {
                        selectedView = clear
                    }

                    if (options.isNotEmpty()) {
                        val marker = addOverlaySection(getString(R.string.libcat_overlay_options))
                        options.forEach { option ->
                            val view = addOverlayOption(
                                parent = marker,
                                label = option.title,
                                selected = selected == option,
                            ) {
                                lifecycleScope.launch { viewModel.facetSelected(option) }
                            }
                            // Matching relies on equality between the selected facet and the
                            // listed options, so a selection missing from the list leaves no focus
                            // target here.
                            if (selected == option) {
                                selectedView = view
                            }
                        }
                    }
                }
            }
        }

        // When no option was marked selected, as with a status-only facet overlay, the dismiss
        // action becomes the focus target so focus does not fall back to the disabled base views.
        if (selectedView == null) {
            selectedView = addOverlayDismissAction()
        }

        // Posted so focus is requested after the freshly added option views are attached.
        overlayOptions.post { selectedView?.requestFocus() }
    }

    private fun positionOverlayPanel() {
        val params = overlayPanel.layoutParams as? FrameLayout.LayoutParams ?: return
        val gap = resources.getDimensionPixelSize(R.dimen.libcat_grid_chip_gap)
        // A zero height means the chip row has not been laid out yet, so its window position is
        // not usable and the fixed top dimension is used. Example: row at window y 200, container
        // at y 40, row height 60, gap 16 gives a top margin of 200 - 40 + 60 + 16 = 236.
        val rowTop = if (chipRow.height > 0) {
            val rowLocation = IntArray(2)
            val overlayLocation = IntArray(2)
            chipRow.getLocationInWindow(rowLocation)
            overlayContainer.getLocationInWindow(overlayLocation)
            rowLocation[1] - overlayLocation[1] + chipRow.height + gap
        } else {
            resources.getDimensionPixelSize(R.dimen.libcat_grid_top)
        }
        // Layout params are reassigned only on change, which avoids a redundant layout request on
        // every render.
        if (params.topMargin != rowTop) {
            params.topMargin = rowTop
            overlayPanel.layoutParams = params
        }
    }

    private fun configureOverlayHeader(widthRes: Int, iconRes: Int, title: String, subtitle: String) {
        val width = resources.getDimensionPixelSize(widthRes)
        // The width is written back only when it differs, so reopening the same overlay does not
        // trigger a relayout.
        if (overlayPanel.layoutParams.width != width) {
            overlayPanel.layoutParams = overlayPanel.layoutParams.apply { this.width = width }
        }
        overlayPanel.setPadding(
            resources.getDimensionPixelSize(R.dimen.libcat_overlay_padding_h),
            resources.getDimensionPixelSize(R.dimen.libcat_overlay_padding_v),
            resources.getDimensionPixelSize(R.dimen.libcat_overlay_padding_h),
            resources.getDimensionPixelSize(R.dimen.libcat_overlay_padding_v),
        )
        overlayIcon.setImageResource(iconRes)
        overlayIcon.visibility = View.VISIBLE
        overlayTitle.visibility = View.VISIBLE
        overlaySubtitle.visibility = View.VISIBLE
        overlayDivider.visibility = View.VISIBLE
        overlayTitle.text = title
        overlaySubtitle.text = subtitle
    }
}
