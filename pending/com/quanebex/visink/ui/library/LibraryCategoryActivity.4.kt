package com.quanebex.visink.ui.library

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.library.EmptyLibraryItemsProvider
import com.quanebex.visink.core.library.LibraryFlowState
import com.quanebex.visink.core.library.LibraryItemsProvider
import com.quanebex.visink.core.navigation.ContentDetailRouter
import com.quanebex.visink.core.navigation.RootDestination
import com.quanebex.visink.core.person.PersonDetailOrigin
import com.quanebex.visink.core.person.PersonDetailOriginPolicy
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import kotlinx.coroutines.launch

class LibraryCategoryActivity : AppCompatActivity() {

    private lateinit var sortBtn:     TextView
    private lateinit var grid:        LibraryCategoryGridView
    private lateinit var chipRow: ChipFlowLayout

    private lateinit var pageChromeViews: List<View>

    private lateinit var adapter: LibraryCategoryCardAdapter
    private lateinit var libraryFlow: LibraryFlowState

    private var collectionTitle: String? = null
    private var collectionParentId: String? = null

    private val loadedItems   = mutableListOf<LibraryCategoryCard>()
    private var previewMode = PreviewMode.NONE
    private var usesLegacyFlow = false
    private var totalCount    = 0
    private var isPageLoading = false
    private var containsCollections = false
    private var listsCollectionItems = false


    // ── 格子初始化 ──────────────────────────────────────────────────────────────

    private fun setupGrid() {
        adapter = LibraryCategoryCardAdapter { card ->
            if (usesLegacyFlow && previewMode == PreviewMode.NONE) {
                val destination = ContentDetailRouter.resolve(
                    toContentType(card.kind),
                    card.id,
                    card.seriesId,
                    card.title
                )
                // Only person destinations are checked against the Library origin policy. A null
                // destination or a refused one opens nothing.
                val allowed = destination !is RootDestination.PersonDetail ||
                    PersonDetailOriginPolicy.allows(PersonDetailOrigin.Library)
                destination?.takeIf { allowed }
                    ?.let { AndroidRootNavigator.detailIntent(this, it) }
                    ?.let(::startActivity)
            } else if (!usesLegacyFlow) {
                libraryFlow.selectItem(card.id)
                dispatchLibraryRoute(libraryFlow.uiState.value.routeEffect)
            }
            // 旧流程下的预览模式：不导航
        }
        val spaceGapPx = resources.getDimensionPixelSize(R.dimen.libcat_grid_gap)
        grid.layoutManager = object : GridLayoutManager(this, 6) {}
        grid.adapter     = adapter
        grid.itemAnimator = null
        grid.setHasFixedSize(true)
        if (!usesLegacyFlow) {
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() = focusFirstPosterWhenReady()
                override fun onItemRangeInserted(
                    positionStart: Int,
                    itemCount: Int
                ) = focusFirstPosterWhenReady()
            })
        }
        // Prevents a second spacing decoration if the grid is set up again.
        if (grid.itemDecorationCount == 0) {
            grid.addItemDecoration(GridSpacingDecoration(
                spanCount = 6,
                spaceGap = spaceGapPx,
            ))
        }
        grid.setOnPageScrollOffsetChanged { offsetPx ->
            applyPageScrollOffset(offsetPx)
        }
        grid.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        adapter.onCardInteraction()
                        grid.recenterFocusedPosterAfterLayout()
                        if (!usesLegacyFlow) {
                            val position = grid.getChildAdapterPosition(view)
                            // getChildAdapterPosition returns a negative value while the view has
                            // no adapter position, and such focus events are dropped.
                            if (position >= 0) {
                                lifecycleScope.launch { libraryFlow.onItemFocused(position) }
                            }
                        }
                    }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Artwork stays locked during any drag or fling and settles only once scrolling
                // stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.scheduleArtworkSettle()
                } else {
                    adapter.lockArtwork()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Paging here serves only the legacy flow, and only on downward scrolls outside
                // preview mode. The new flow gets its items from LibraryFlowState.
                if (!usesLegacyFlow || dy <= 0 || previewMode != PreviewMode.NONE) return
                val glm = grid.layoutManager as? GridLayoutManager ?: return
                val lastVisible = glm.findLastVisibleItemPosition()
                // Loads the next page once the last visible card is within one six-span row of the
                // end. For example, with 40 of 100 loaded, any lastVisible of 34 or more triggers
                // it. isPageLoading keeps it to one load at a time.
                if (!isPageLoading &&
                    loadedItems.size < totalCount &&
                    lastVisible >= loadedItems.size - 6
                ) {
                    loadPage(reset = false)
                }
            }
        })
    }

    private fun applyPageScrollOffset(offsetPx: Int) {
        // A positive scroll offset moves the page chrome up by the same number of pixels.
        val translationY = -offsetPx.toFloat()
        pageChromeViews.forEach { view ->
            view.translationY = translationY
        }
        // When sortBtn sits inside chipRow it presumably moves with that row's chrome, so it is
        // shifted only when it lives elsewhere.
        if (sortBtn.parent != chipRow) {
            sortBtn.translationY = translationY
        }
    }

    private fun relinkLibraryGridVerticalFocus() {
        var firstChild: View? = null
        for (index in 0 until grid.childCount) {
            val child = grid.getChildAt(index)
            val position = grid.getChildAdapterPosition(child)
            // nextFocusDownId needs a real view id, so cards without one get a generated id.
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
            if (position == 0) {
                firstChild = child
            }
            // Clears earlier vertical links so recycled cards do not keep targets from a previous
            // position.
            child.nextFocusDownId = View.NO_ID
            child.nextFocusUpId = View.NO_ID
        }
        // If the card at adapter position 0 is not attached, the tabs keep their old down-focus
        // targets.
        val firstBottomId = firstChild?.id ?: return
        for (index in 0 until chipRow.childCount) {
            val tab = chipRow.getChildAt(index).takeIf { it.isFocusable } ?: continue
            tab.nextFocusDownId = firstBottomId
        }
    }

    private fun initializeLibraryFlow() {
        val libraryId = collectionParentId
            ?: throw IllegalArgumentException("Library folder ID is required.")
        val previewProvider = flowPreviewProvider()
        // A preview provider wins, then the runtime provider, then an empty one, so the flow
        // always has a provider.
        val snapshotProvider = previewProvider
            ?: getRuntime().currentLibraryItemsProvider(libraryId, collectionTitle)
            ?: EmptyLibraryItemsProvider
        libraryFlow = LibraryFlowState(
            scope = lifecycleScope,
            libraryId = libraryId,
            libraryTitle = collectionTitle,
            provider = snapshotProvider,
            errorMessage = { error -> getString(R.string.libcat_load_error) },
            isCatchAllCollection = containsCollections,
            listsCollectionItems = listsCollectionItems,
            onSessionExpired = {
                if (!isFinishing && !isDestroyed) {
                    AndroidRootNavigator.sessionExpired(this)
                }
            }
        )
    }

}
