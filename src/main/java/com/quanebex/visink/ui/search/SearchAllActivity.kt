/*
 * Shows the results of one search query across several servers as a row of server filter tabs
 * above a six-column grid, driven by a SearchAllFlowState built from a snapshot stored per session
 * identity. onCreate picks the launch mode, binds views, builds the flow state and then collects
 * its uiState. Each state is rendered into the header, tabs, grid and hints, and its route effect
 * is turned into navigation. Opening a result resolves access first, which may open the detail
 * screen, show a toast, or ask to confirm switching servers. Focus is managed for D-pad use: a
 * retrying initial focus, grid focus deferred until the adapter commits, and restoring focus to
 * the last item after the detail screen closes.
 */
package com.quanebex.visink.ui.search

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.navigation.ContentDetailRouter
import com.quanebex.visink.core.navigation.PrimaryPage
import com.quanebex.visink.core.navigation.PrimaryTopItem
import com.quanebex.visink.core.navigation.RootDestination
import com.quanebex.visink.core.person.PersonDetailOrigin
import com.quanebex.visink.core.person.PersonDetailOriginPolicy
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.quality.ContentLaunchMode
import com.quanebex.visink.core.quality.ProductionContentPolicy
import com.quanebex.visink.core.search.SearchAllFlowState
import com.quanebex.visink.core.search.SearchAllPhase
import com.quanebex.visink.core.search.SearchAllRouteEffect
import com.quanebex.visink.core.search.SearchAllServerFilter
import com.quanebex.visink.core.search.SearchAllUiState
import com.quanebex.visink.core.search.SearchDetailAccessResolution
import com.quanebex.visink.core.search.SearchDetailTarget
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerAccessRequest
import com.quanebex.visink.core.search.SearchServerActivationOutcome
import com.quanebex.visink.core.search.SearchServerId
import com.quanebex.visink.core.search.SearchSnapshot
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.common.ConfirmActionOverlay
import com.quanebex.visink.ui.mine.MineActivity
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.navigation.PrimaryTopNavigationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class SearchAllActivity : AppCompatActivity() {
    /**
     * Maps the raw string from EXTRA_VISUAL_STATE to the screen state requested in preview
     * launches. initialFocusTarget and applyPreviewSelection read it to choose the focused view
     * and the selected filter.
     */
    private enum class SearchAllVisualState(val rawValue: String) {
        FocusedTabAll("focused_tab_all"),
        FocusedServerTab("focused_server_tab"),
        ResultCardFocused("result_card_focused"),
        TabEmpty("tab_empty"),
        Empty("empty");

        companion object {
            /**
             * Matches on rawValue exactly. A null, missing or unknown string falls back to
             * FocusedTabAll, so a preview intent with a bad value still opens with a defined
             * state.
             */
            fun from(raw: String?): SearchAllVisualState =
                entries.firstOrNull { it.rawValue == raw } ?: FocusedTabAll
        }
    }

    companion object {
        const val EXTRA_VISUAL_STATE = "search_all_visual_state"
        const val ACTION_SEARCH_ALL_PREVIEW =
            "com.quanebex.visink.action.SEARCH_ALL_PREVIEW"
        private const val EXTRA_FOCUS_TOP_NAVIGATION = "focus_top_navigation"
        private const val GRID_COLUMNS = 6
        /**
         * Together with INITIAL_FOCUS_RETRY_MS, this bounds the initial focus loop: 120 failed
         * attempts at 50 ms each take at least 6 seconds before the loop gives up.
         */
        private const val INITIAL_FOCUS_RETRIES = 120
        private const val INITIAL_FOCUS_RETRY_MS = 50L
        private const val INITIAL_FOCUS_STABILITY_MS = 180L
        private const val PREVIEW_CLOCK = "00:05"
        private const val SERVER_SWITCH_ARROWS = "← →"
        /**
         * Servers found in the snapshot's active list take a colour from here by their index,
         * wrapping modulo the five entries, so the seventh active server (index 6) reuses
         * search_server_1.
         */
        private val SERVER_PALETTE = intArrayOf(
            R.color.search_server_0,
            R.color.search_server_1,
            R.color.search_server_2,
            R.color.search_server_3,
            R.color.search_server_4
        )

        /**
         * When focusTopNavigation is true, initialFocusTarget returns the Search item of the top
         * navigation instead of a filter tab or the back button.
         */
        fun intent(context: Context, focusTopNavigation: Boolean = false): Intent =
            Intent(context, SearchAllActivity::class.java)
                .putExtra(EXTRA_FOCUS_TOP_NAVIGATION, focusTopNavigation)

        /**
         * Sets both the preview action and the visual state extra, and either one alone makes
         * onCreate treat the launch as a preview request. The clock extra is later passed to the
         * top navigation's clock override.
         */
        fun previewIntent(context: Context, state: String): Intent =
            Intent(context, SearchAllActivity::class.java)
                .setAction(ACTION_SEARCH_ALL_PREVIEW)
                .putExtra(EXTRA_VISUAL_STATE, state)
                .putExtra("primary_topnav_clock_override", PREVIEW_CLOCK)

    }

    /**
     * Uses the application's shared runtime when the context is a VisInkApplication, and otherwise
     * builds a new one from the application context.
     */
    private val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(applicationContext)
    }
    private var previewMode = false
    private var previewState = SearchAllVisualState.FocusedTabAll
    private lateinit var topNavigation: PrimaryTopNavigationView
    private lateinit var header: View
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var switchHint: TextView
    private lateinit var tabsContainer: View
    private lateinit var tabsScroll: HorizontalScrollView
    private lateinit var tabs: LinearLayout
    private lateinit var grid: RecyclerView
    private lateinit var adapter: SearchAllAdapter
    private lateinit var tabEmpty: View
    private lateinit var bottomMeta: View
    private lateinit var scopeMeta: TextView
    private lateinit var limitMeta: TextView
    private lateinit var latencyMeta: TextView
    private lateinit var emptyPanel: View
    private lateinit var backToSearch: TextView
    private lateinit var switchServerConfirmation: SearchSwitchServerConfirmation
    /**
     * Assigned once in onCreate after the launch mode is resolved. onResume, scheduleInitialFocus
     * and requestSelectedTabFocus check isInitialized because onCreate can return early for
     * authentication recovery.
     */
    lateinit var flowState: SearchAllFlowState
        private set
    /**
     * The session this screen was built for. onResume compares it with the current session, and
     * activateSwitchedServer replaces it after a server switch so that comparison matches the new
     * server.
     */
    private var boundSessionIdentity: ProviderSessionIdentity? = null
    /**
     * Incremented on every grid submission. committedGridGeneration only catches up inside the
     * submit callback of the latest submission, so while the two differ the adapter holds stale
     * items and grid focus requests are parked in pendingGridFocusPosition.
     */
    private var gridSubmissionGeneration = 0
    private var committedGridGeneration = 0
    private var pendingGridFocusPosition: Int? = null
    /**
     * Copies of what is on screen, compared with the new state so that tabs are rebuilt and items
     * resubmitted only when their contents change.
     */
    private var renderedFilters: List<SearchAllServerFilter> = emptyList()
    private var renderedItems: List<SearchItem> = emptyList()
    /**
     * initialFocusApplied stops all further attempts once focus has held.
     * initialFocusRequestPosted keeps repeated render calls from starting a second retry loop
     * while one is running.
     */
    private var initialFocusApplied = false
    private var initialFocusRequestPosted = false
    /**
     * Updated on click and on focus of a grid item. openDetailTarget copies it into
     * pendingDetailFocusItemId so focus can return to the same card when the detail screen closes.
     */
    private var focusedItemId: String? = null
    private var pendingDetailFocusItemId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the launch mode is resolved; a null session is what can lead to the
        // authentication recovery branch.
        val session = runtime.currentSessionIdentity()
        val requestedPreview =
            intent.action == ACTION_SEARCH_ALL_PREVIEW || intent.hasExtra(EXTRA_VISUAL_STATE)
        // The result decides the branch: recovery leaves through the session-expired route and
        // returns before any view is set up, preview records the requested visual state, and
        // runtime clears preview mode.
        when (ProductionContentPolicy.resolveLaunchMode(false, requestedPreview, session != null)) {
            ContentLaunchMode.AuthenticationRecovery -> {
                AndroidRootNavigator.sessionExpired(this)
                return
            }

            ContentLaunchMode.DebugPreview -> {
                previewMode = true
                previewState = SearchAllVisualState.from(intent.getStringExtra(EXTRA_VISUAL_STATE))
            }

            ContentLaunchMode.Runtime -> {
                previewMode = false
            }
        }
        setContentView(R.layout.activity_search_all)
        bindViews()
        setupGrid()
        // In preview mode the top navigation is bound without a session identity, and the account
        // menu is not attached.
        setupNavigation(session.takeUnless { previewMode })
        if (previewMode.not()) setupAccountMenu()
        boundSessionIdentity = session
        // The snapshot store is keyed by the joined identity string, so a different provider,
        // server, URL or account reads a different stored snapshot. Without a session the key is
        // null.
        val stableIdentity = session?.stableSearchIdentity()
        val snapshot = if (previewMode) {
            loadDebugSnapshot(previewState)
        } else {
            SearchAllSnapshotStore.snapshot(stableIdentity)
        }
        // Restores the stored snapshot when the store has one, and otherwise starts a flow state
        // without a snapshot, using the same server access coordinator either way.
        flowState = snapshot?.let {
            SearchAllFlowState(
                serverAccessCoordinator = runtime.defaultComposition.searchServerAccess,
                snapshot = it
            )
        } ?: SearchAllFlowState(runtime.defaultComposition.searchServerAccess)
        // Must run after flowState exists because it reads and changes the selected filter. It
        // must also run before collectState so the first rendered state already shows the preview
        // selection.
        applyPreviewSelection()
        installSystemBackToSearch()
        backToSearch.setOnClickListener { flowState.requestBackToSearch() }
        // Only a D-pad Up key-down is handled, and it moves focus into the top navigation. Every
        // other key falls through to default handling.
        backToSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                false
            } else {
                topNavigation.requestReturnFocus()
            }
        }
        collectState()
        // Also called after each render; the guard inside makes only the first call that finds
        // flowState ready start the retry loop.
        scheduleInitialFocus()
    }

    override fun onResume() {
        super.onResume()
        // A preview screen never reacts to session changes. The isInitialized check covers an
        // onCreate that returned early for authentication recovery.
        if (!previewMode && this::flowState.isInitialized) {
            val session = runtime.currentSessionIdentity()
            AndroidRootNavigator.recreateIfSessionChanged(
                activity = this,
                boundIdentity = boundSessionIdentity,
                currentIdentity = session
            )
        }
    }

    private fun bindViews() {
        topNavigation = findViewById(R.id.primary_topnav)
        header = findViewById(R.id.search_all_header)
        title = findViewById(R.id.search_all_title)
        meta = findViewById(R.id.search_all_meta)
        switchHint = findViewById(R.id.search_all_switch_hint)
        tabsContainer = findViewById(R.id.search_all_tabs_container)
        tabsScroll = findViewById(R.id.search_all_tabs_scroll)
        tabs = findViewById(R.id.search_all_tabs)
        grid = findViewById(R.id.search_all_grid)
        tabEmpty = findViewById(R.id.search_all_tab_empty)
        bottomMeta = findViewById(R.id.search_all_bottom_meta)
        scopeMeta = findViewById(R.id.search_all_scope_meta)
        limitMeta = findViewById(R.id.search_all_limit_meta)
        latencyMeta = findViewById(R.id.search_all_latency_meta)
        emptyPanel = findViewById(R.id.search_all_empty)
        backToSearch = findViewById(R.id.search_all_back)
        backToSearch.text = getString(
            R.string.search_all_back_format,
            getString(R.string.search_all_back)
        )
        // Confirming launches a coroutine that activates the target server and then opens the
        // detail. Cancelling tells the flow state to drop the pending access request.
        switchServerConfirmation = SearchSwitchServerConfirmation(
            overlay = ConfirmActionOverlay.bind(this),
            onConfirm = { request, target, item ->
                lifecycleScope.launch {
                    activateSwitchedServer(request, target, item)
                }
            },
            onCancel = { request -> lifecycleScope.launch { flowState.cancelServerAccess(request) } }
        )
        renderSwitchHint()
    }

    /**
     * Marks the first occurrence of the arrow pair in the localized hint in bold with the
     * search_fg_1 colour. If the translation does not contain the arrows, the hint is shown
     * without styling.
     */
    private fun renderSwitchHint() {
        val text = getString(R.string.search_all_switch_hint)
        val highlighted = SpannableString(text)
        val arrowStart = text.indexOf(SERVER_SWITCH_ARROWS)
        if (arrowStart >= 0) {
            val arrowEnd = arrowStart + SERVER_SWITCH_ARROWS.length
            highlighted.setSpan(
                StyleSpan(Typeface.BOLD),
                arrowStart,
                arrowEnd,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            highlighted.setSpan(
                ForegroundColorSpan(getColor(R.color.search_fg_1)),
                arrowStart,
                arrowEnd,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        switchHint.text = highlighted
    }

    private fun setupGrid() {
        // A click records the item as focused and asks the flow state to open its detail, which
        // comes back as a route effect. Pressing Up from the first row moves focus to the selected
        // filter tab.
        adapter = SearchAllAdapter(
            columns = GRID_COLUMNS,
            onItemClick = { item ->
                focusedItemId = item.id
                flowState.openDetail(item.id)
            },
            onItemFocused = { item -> focusedItemId = item.id },
            onFirstRowUp = ::requestSelectedTabFocus
        )
        grid.layoutManager = GridLayoutManager(this, GRID_COLUMNS)
        grid.adapter = adapter
        grid.itemAnimator = null
        grid.setHasFixedSize(false)
        grid.isNestedScrollingEnabled = false
        val horizontalGap = resources.getDimensionPixelSize(R.dimen.search_all_grid_column_gap)
        val verticalGap = resources.getDimensionPixelSize(R.dimen.search_all_grid_row_gap)
        grid.addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Positions are adapter positions, so the column is simply position modulo
                    // six, and every position from 6 on is in a lower row and gets the row gap on
                    // top.
                    val position = parent.getChildAdapterPosition(view)
                    if (position == RecyclerView.NO_POSITION) return
                    // Spread the column gap evenly so every cell keeps the same width.
                    val column = position % GRID_COLUMNS
                    // With a 24 px gap, column 0 gets left 0 and right 20, column 1 gets left 4
                    // and right 16, and column 5 gets left 20 and right 0. Each cell loses 20 px
                    // in total, and neighbouring cells are 20 + 4 = 24 px apart.
                    outRect.left = column * horizontalGap / GRID_COLUMNS
                    outRect.right = horizontalGap - (column + 1) * horizontalGap / GRID_COLUMNS
                    if (position >= GRID_COLUMNS) outRect.top = verticalGap
                }
            }
        )
    }

    private fun setupNavigation(session: ProviderSessionIdentity?) {
        topNavigation.bind(PrimaryPage.Search, signedIn = true, sessionIdentity = session)
        topNavigation.setClockOverride(intent.getStringExtra("primary_topnav_clock_override"))
        // Selecting a page becomes a request on the flow state rather than direct navigation, and
        // the resulting route effect performs the move. Settings is ignored here.
        topNavigation.setOnPrimarySelected { page ->
            when (page) {
                PrimaryPage.Home -> flowState.requestHome()
                PrimaryPage.Search -> flowState.requestBackToSearch()
                PrimaryPage.Mine -> flowState.requestMine()
                PrimaryPage.Settings -> Unit
            }
        }
        // Moving down from the top navigation enters the content area, and the event is always
        // reported as handled even when no view took focus.
        topNavigation.setOnContentEntryRequested {
            requestContentFocus()
            true
        }
    }

    private fun setupAccountMenu() {
        topNavigation.attachAccountMenu(
            activity = this,
            sessionIdentityProvider = { runtime.currentSessionIdentity() },
            onSettings = {
                accountSettingsLauncher.launch(MainActivity.createSettingsIntent(this))
            },
            onConfirmSignOut = { clearRecentServers ->
                lifecycleScope.launch {
                    runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers)
                    AndroidRootNavigator.signedOut(this@SearchAllActivity)
                }
            }
        )
    }

    /**
     * If Settings returned a selected primary page, the account menu's pending focus restore is
     * cancelled first so it does not fight the route that follows. If the result is consumed
     * without a route, focus goes back to the avatar after 300 ms.
     */
    private val accountSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (MainActivity.selectedPrimaryPage(result.data) != null) {
                findViewById<AccountMenuOverlayView>(R.id.account_menu_overlay)
                    ?.cancelExternalRouteFocusRestore()
            }
            AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) {
                topNavigation.avatar.postDelayed({ topNavigation.avatar.requestFocus() }, 300L)
            }
        }
    /**
     * Whatever the detail screen returns, focus is put back on the card that was opened.
     */
    private val detailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            restoreDetailFocus()
        }

    private fun collectState() {
        // Collects only while the activity is at least started and restarts collection on each
        // start. Rendering uses collectLatest, so a new state cancels an unfinished render, while
        // route effects are read from the same flow and handled one by one.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { flowState.uiState.collectLatest { state -> render(state) } }
                launch {
                    flowState.uiState.map { it.routeEffect }.collect { effect ->
                        if (effect != null) handleRouteEffect(effect)
                    }
                }
            }
        }
    }

    private fun render(state: SearchAllUiState) {
        val ready = state.phase == SearchAllPhase.Ready
        // When a latency is known, the meta line uses the format that includes it. Otherwise it
        // shows only the count for the selected filter and the number of visible servers.
        title.text = getString(R.string.search_all_title, state.query)
        meta.text = state.latencyMs?.let { latency ->
            getString(
                R.string.search_all_meta_latency,
                state.countFor(state.selectedServer),
                state.visibleServerCount,
                latency
            )
        } ?: getString(
            R.string.search_all_meta,
            state.countFor(state.selectedServer),
            state.visibleServerCount
        )
        // Outside the Ready phase only the empty panel is shown, and the tab row is torn down so
        // stale filters cannot keep focus.
        header.isVisible = ready
        emptyPanel.isVisible = ready.not()
        tabsContainer.isVisible = ready
        if (ready) renderTabs(state) else clearTabs()

        val hasItems = state.visibleResults.isNotEmpty()
        grid.isVisible = ready && hasItems
        tabEmpty.isVisible = ready && hasItems.not()
        // Colours depend on the snapshot's active server list, so a change in that list changes
        // the models and leads to a resubmission even when the results are the same.
        val models = state.visibleResults.map { result ->
            result.toSearchItem(state.snapshot.activeServers)
        }
        if (models != renderedItems) {
            renderedItems = models
            // Captured per submission so the callback can tell whether a newer submission has
            // started since this one.
            val generation = ++gridSubmissionGeneration
            adapter.submitItems(models) {
                // Only the latest submission may commit and serve a deferred focus request.
                if (generation == gridSubmissionGeneration) {
                    committedGridGeneration = generation
                    pendingGridFocusPosition?.let { position ->
                        pendingGridFocusPosition = null
                        requestGridItemFocus(position)
                    }
                }
            }
        }
        // Scope and latency labels are always hidden here. The bottom bar appears only for the
        // limit hint, and a null hint count is shown as 0.
        scopeMeta.isVisible = false
        latencyMeta.isVisible = false
        val showLimitHint = ready && state.showLimitHint
        bottomMeta.isVisible = showLimitHint
        limitMeta.isVisible = showLimitHint
        if (showLimitHint) {
            limitMeta.text = getString(R.string.search_all_limit_hint, state.limitHintCount ?: 0)
        }
        // Called on every render so a screen whose first attempt gave up, or could not start
        // before views had content, tries again once new state arrives.
        scheduleInitialFocus()
    }

    /**
     * Resetting renderedFilters together with removing the views makes the next Ready state
     * rebuild every tab, even if its filters equal the ones removed.
     */
    private fun clearTabs() {
        if (tabs.childCount > 0) {
            renderedFilters = emptyList()
            tabs.removeAllViews()
        }
    }

    private fun renderTabs(state: SearchAllUiState) {
        // Tabs are inflated only when the filter list changes. Selection, labels and counts are
        // refreshed on every state in the loop below.
        val filtersChanged = state.availableServerFilters != renderedFilters
        if (filtersChanged) {
            renderedFilters = state.availableServerFilters
            tabs.removeAllViews()
            state.availableServerFilters.forEachIndexed { index, filter ->
                val view = LayoutInflater.from(this)
                    .inflate(R.layout.item_search_all_tab, tabs, false)
                view.id = View.generateViewId()
                // The filter is kept in the tag so the refresh loop can read each tab's filter
                // without relying on index order.
                view.tag = filter
                view.contentDescription = "search.all.filter.$index"
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                view.isClickable = true
                view.setOnClickListener { flowState.selectServer(filter) }
                // Selecting on focus makes D-pad movement along the tabs switch the filter without
                // a click.
                view.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) flowState.selectServer(filter) }
                view.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        // Up returns whatever the top navigation's requestReturnFocus reports.
                        // Down is consumed only while the current state has no visible results.
                        KeyEvent.KEYCODE_DPAD_UP -> topNavigation.requestReturnFocus()
                        // Swallow DOWN while there is no result to move into.
                        KeyEvent.KEYCODE_DPAD_DOWN ->
                            flowState.uiState.value.visibleResults.isEmpty()
                        else -> false
                    }
                }
                tabs.addView(view)
            }
            // Neighbours are clamped to the row, so the first tab's left target and the last tab's
            // right target are the tabs themselves, and horizontal focus cannot leave the row at
            // its ends.
            for (index in 0 until tabs.childCount) {
                val current = tabs.getChildAt(index)
                val previous = tabs.getChildAt((index - 1).coerceAtLeast(0))
                val next = tabs.getChildAt((index + 1).coerceAtMost(tabs.childCount - 1))
                current.nextFocusLeftId = previous.id
                current.nextFocusRightId = next.id
            }
        }
        for (index in 0 until tabs.childCount) {
            val view = tabs.getChildAt(index)
            val filter = view.tag as SearchAllServerFilter
            val selected = filter == state.selectedServer
            val label = when (filter) {
                SearchAllServerFilter.All -> getString(R.string.search_all_filter_all)
                is SearchAllServerFilter.Server -> filter.displayName
            }
            view.findViewById<TextView>(R.id.search_all_tab_label).apply {
                text = label
                // The typeface is first reset to normal so that a tab losing selection drops its
                // bold style before the new style is applied.
                setTypeface(
                    Typeface.create(typeface, Typeface.NORMAL),
                    if (selected) Typeface.BOLD else Typeface.NORMAL
                )
            }
            view.findViewById<TextView>(R.id.search_all_tab_count).text =
                state.countFor(filter).toString()
            // The activated state carries the selected look for the layout, separate from focus.
            view.isActivated = selected
        }
    }

    /**
     * In the Empty phase the back button is the only content target. Otherwise focus enters at the
     * selected filter tab.
     */
    private fun requestContentFocus(): Boolean =
        if (flowState.uiState.value.phase == SearchAllPhase.Empty) {
            backToSearch.requestFocus()
        } else {
            requestSelectedTabFocus()
        }

    fun requestSelectedTabFocus(): Boolean {
        if (!this::flowState.isInitialized || tabs.childCount == 0) return false
        val state = flowState.uiState.value
        // If the selected filter is not among the available ones, indexOf gives -1, which is
        // clamped to 0 so the first tab is used.
        val index = state.availableServerFilters
            .indexOf(state.selectedServer)
            .coerceAtLeast(0)
        return tabs.getChildAt(index)?.requestFocus() == true
    }

    private fun requestGridItemFocus(position: Int): Boolean {
        // While a newer submission has not committed, the position is parked and true is returned.
        // The submit callback then replays the request against the committed items.
        if (committedGridGeneration != gridSubmissionGeneration) {
            pendingGridFocusPosition = position
            return true
        }
        if (position !in 0 until adapter.itemCount) return false
        grid.scrollToPosition(position)
        // After scrolling, the holder may not be laid out yet, so the lookup is retried on one
        // more posted frame and then abandoned silently.
        grid.post {
            val holder = grid.findViewHolderForAdapterPosition(position)
            val view = holder?.itemView
            if (view != null) {
                view.requestFocus()
            } else {
                grid.post {
                    grid.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }
            }
        }
        return true
    }

    private fun scheduleInitialFocus() {
        if (initialFocusApplied || initialFocusRequestPosted || this::flowState.isInitialized.not()) {
            return
        }
        initialFocusRequestPosted = true
        lifecycleScope.launch {
            // An attempt counts only when the activity is resumed, has window focus, and the
            // target is shown, focusable and accepts focus. A failed or lost attempt waits 50 ms
            // before the next one.
            repeat(INITIAL_FOCUS_RETRIES) {
                val target = initialFocusTarget()
                if (target != null &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    hasWindowFocus() &&
                    target.isShown &&
                    target.isFocusable &&
                    target.requestFocus()
                ) {
                    // Focus only counts once it has survived a short settle period.
                    delay(INITIAL_FOCUS_STABILITY_MS)
                    // If focus was taken away during the settle delay, the loop continues with the
                    // next attempt instead of finishing.
                    if (target.hasFocus()) {
                        initialFocusApplied = true
                        initialFocusRequestPosted = false
                        return@launch
                    }
                }
                delay(INITIAL_FOCUS_RETRY_MS)
            }
            // Reached only after every attempt failed. Clearing the flag lets a later render start
            // a new loop.
            initialFocusRequestPosted = false
        }
    }

    /**
     * Priority order: the top navigation item when requested by the intent, then the back button
     * in the Empty phase, then the first grid card for the result-card preview, and otherwise the
     * selected tab, or the first tab if the selection is not found.
     */
    private fun initialFocusTarget(): View? {
        if (intent.getBooleanExtra(EXTRA_FOCUS_TOP_NAVIGATION, false)) {
            return topNavigation.itemView(PrimaryTopItem.Search)
        }
        val state = flowState.uiState.value
        if (state.phase == SearchAllPhase.Empty) return backToSearch
        if (previewMode && previewState == SearchAllVisualState.ResultCardFocused) {
            return grid.findViewHolderForAdapterPosition(0)?.itemView
        }
        val index = state.availableServerFilters
            .indexOf(state.selectedServer)
            .coerceAtLeast(0)
        return tabs.getChildAt(index)
    }

    fun handleRouteEffect(effect: SearchAllRouteEffect) {
        // The effect is cleared on the flow state before it is acted on, and OpenHome and OpenMine
        // finish this activity right after starting the next one.
        flowState.consumeRouteEffect()
        when (effect) {
            SearchAllRouteEffect.BackToSearch -> {
                returnToSearch()
            }

            SearchAllRouteEffect.OpenHome -> {
                startActivity(MainActivity.createHomeIntent(this, true))
                finish()
            }

            SearchAllRouteEffect.OpenMine -> {
                startActivity(MineActivity.intent(this, true))
                finish()
            }

            SearchAllRouteEffect.OpenAccount -> {
                // Account access is routed through a click on the avatar, so the top navigation's
                // own avatar handling opens the menu.
                topNavigation.avatar.performClick()
            }

            is SearchAllRouteEffect.OpenDetail -> {
                // Resolving access to the detail may suspend, so it runs in lifecycleScope rather
                // than inside the collector.
                lifecycleScope.launch { openDetail(effect.itemId) }
            }
        }
    }

    private fun installSystemBackToSearch() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // While the account menu is presented, this callback turns itself off and
                    // dispatches back again so the next enabled callback handles it, then turns
                    // itself back on.
                    if (AccountMenuOverlayView.isPresented(this@SearchAllActivity)) {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                        return
                    }
                    // An open server-switch confirmation is dismissed first. Only when nothing was
                    // dismissed does back become a request to return to search.
                    if (switchServerConfirmation.dismiss(true)) return
                    flowState.requestBackToSearch()
                }
            }
        )
    }

    private fun returnToSearch() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing search screen in the task and removes
        // everything above it, instead of stacking a new one.
        startActivity(
            SearchActivity.intent(this).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
        finish()
    }

    private suspend fun openDetail(itemId: String) {
        // Returns silently when the flow state has no routing item for the id, and a null
        // resolution is also ignored.
        val item = flowState.routingItem(itemId) ?: return
        when (val resolution = flowState.resolveDetail(itemId)) {
            is SearchDetailAccessResolution.Ready -> openDetailTarget(resolution.target, item)

            is SearchDetailAccessResolution.Unavailable -> {
                Toast.makeText(
                    this,
                    getString(
                        R.string.search_switch_server_unavailable,
                        resolution.displayName
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }

            is SearchDetailAccessResolution.ConfirmationRequired -> {
                showCrossServerConfirmation(resolution.request, resolution.target, item)
            }

            null -> Unit
        }
    }

    private fun showCrossServerConfirmation(
        request: SearchServerAccessRequest,
        target: SearchDetailTarget,
        item: SearchResultItem
    ) {
        switchServerConfirmation.show(
            activity = this,
            request = request,
            target = target,
            routingItem = item
        )
    }

    suspend fun activateSwitchedServer(
        request: SearchServerAccessRequest,
        target: SearchDetailTarget,
        item: SearchResultItem
    ) {
        // Only a successful activation opens the detail. Missing credentials and failures show a
        // toast naming the problem, and a cancelled activation does nothing.
        when (val outcome = flowState.activateServer(request)) {
            SearchServerActivationOutcome.Activated -> {
                val identity = runtime.currentSessionIdentity()
                // After a switch the current identity differs, so the stored snapshot is moved to
                // the new key and the bound identity is updated. Without this, onResume would see
                // a changed session when the detail screen closes.
                SearchAllSnapshotStore.rebindIdentity(identity?.stableSearchIdentity())
                boundSessionIdentity = identity
                openDetailTarget(target, item)
            }

            SearchServerActivationOutcome.MissingCredentials -> Toast.makeText(
                this,
                getString(R.string.search_switch_server_missing_password, request.displayName),
                Toast.LENGTH_SHORT
            ).show()

            is SearchServerActivationOutcome.Failed -> Toast.makeText(
                this,
                getString(R.string.search_switch_server_failed),
                Toast.LENGTH_SHORT
            ).show()
            SearchServerActivationOutcome.Cancelled -> Unit
        }
    }

    private fun openDetailTarget(target: SearchDetailTarget, item: SearchResultItem) {
        // Any step can end the open without feedback: no route for the item, a person detail that
        // search is not allowed to open, or no intent for the destination.
        val destination = ContentDetailRouter.resolve(
            itemType = target.mediaKind.providerType,
            itemId = target.sourceItemId,
            seriesId = item.seriesId,
            personName = target.title
        ) ?: return
        if (destination is RootDestination.PersonDetail &&
            !PersonDetailOriginPolicy.allows(PersonDetailOrigin.Search)
        ) {
            return
        }
        val detailIntent = AndroidRootNavigator.detailIntent(this, destination) ?: return
        // Falls back to the opened item's own id when no card was recorded as focused, so
        // restoreDetailFocus always has an id to look for.
        pendingDetailFocusItemId = focusedItemId ?: item.id
        detailLauncher.launch(detailIntent)
    }

    private fun restoreDetailFocus() {
        // In the Empty phase there are no cards to return to, so the pending id is dropped and
        // focus goes to the back button on the next frame.
        if (flowState.uiState.value.phase == SearchAllPhase.Empty) {
            pendingDetailFocusItemId = null
            backToSearch.post { backToSearch.requestFocus() }
            return
        }
        val itemId = pendingDetailFocusItemId ?: return
        pendingDetailFocusItemId = null
        // Looks the item up in the adapter's current items; a missing id or a hidden grid sends
        // focus to the selected tab instead.
        val position = adapter.positionOf(itemId)
        if (position >= 0 && grid.isVisible) {
            grid.scrollToPosition(position)
            // Tries the holder on the next frame, then once more a frame later, and falls back to
            // the selected tab when both attempts fail.
            grid.post {
                val holder = grid.findViewHolderForAdapterPosition(position)
                if (holder?.itemView?.requestFocus() != true) {
                    grid.post {
                        val retryHolder = grid.findViewHolderForAdapterPosition(position)
                        if (retryHolder?.itemView?.requestFocus() != true) {
                            requestSelectedTabFocus()
                        }
                    }
                }
            }
            return
        }
        tabs.post { requestSelectedTabFocus() }
    }

    private fun applyPreviewSelection() {
        if (previewMode.not()) return
        val state = flowState.uiState.value
        // FocusedServerTab selects the second filter, and TabEmpty selects the last one. If there
        // are too few filters, or another state is requested, the selection is left as it is.
        val filter = when (previewState) {
            SearchAllVisualState.FocusedServerTab -> state.availableServerFilters.getOrNull(1)
            SearchAllVisualState.TabEmpty -> state.availableServerFilters.lastOrNull()
            else -> null
        }
        filter?.let(flowState::selectServer)
    }

    private fun loadDebugSnapshot(@Suppress("UNUSED_PARAMETER") state: SearchAllVisualState): SearchSnapshot {
        throw IllegalStateException("Search All acceptance content is debug-only.")
    }

    /**
     * Joins source id, title and server name with "|" into the artwork seed. A missing series id
     * becomes an empty string.
     */
    private fun SearchResultItem.toSearchItem(activeServers: List<SearchServerId>): SearchItem =
        SearchItem(
            id = id,
            title = title,
            subtitle = subtitle,
            sourceItemId = sourceItemId,
            type = mediaKind.providerType,
            artwork = artwork,
            artworkSeed = "$sourceItemId|$title|$serverDisplayName",
            seriesId = seriesId.orEmpty(),
            serverName = serverDisplayName,
            metaPrimary = metaPrimary,
            serverColor = serverColorFor(server, activeServers)
        )

    private fun serverColorFor(
        server: SearchServerId,
        activeServers: List<SearchServerId>
    ): Int {
        // A server present in the active list always gets its palette colour, and only servers
        // missing from that list use the hashed hue below.
        activeServers.indexOf(server).takeIf { it >= 0 }?.let { index ->
            return getColor(SERVER_PALETTE[index % SERVER_PALETTE.size])
        }
        // Servers outside the palette get a stable hue from an FNV-1a hash of their id.
        var hash = -0x340d631b7bdddcdbL
        server.value.encodeToByteArray().forEach { byte ->
            hash = (hash xor (byte.toLong() and 0xffL)) * 0x100000001b3L
        }
        // The hash is read as unsigned so the remainder lands in 0 to 359, and that hue is used
        // with saturation 0.55 and value 0.95. The same id always gives the same colour.
        val hue = hash.toULong().rem(360uL).toFloat()
        return Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.95f))
    }

    /**
     * Joins provider id, server id, server URL and account id with "|", and a null server id
     * becomes an empty segment. This string is the key used by SearchAllSnapshotStore.
     */
    private fun ProviderSessionIdentity.stableSearchIdentity(): String =
        "${providerId.value}|${serverId.orEmpty()}|$serverUrl|$accountId"

}
