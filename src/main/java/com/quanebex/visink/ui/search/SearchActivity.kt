/*
 * Runs the search screen: the user edits a query, picks a name or actor scope and a per-server or
 * aggregated scope, and sees either recommendations, loading placeholders, a six-column results
 * grid or a status panel. User actions are forwarded to a SearchFlowState built in
 * createFlowState, and its uiState is collected while the activity is started and drawn by render,
 * which picks one ContentProjection and derives every section from it. Navigation requests come
 * back as SearchRouteEffect values handled by handleRouteEffect, including a confirmation overlay
 * when a result belongs to another server. State is handed to other screens through
 * SearchPresentationStore and SearchAllSnapshotStore, keyed by a session identity string.
 */
package com.quanebex.visink.ui.search

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ScaleXSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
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
import com.quanebex.visink.core.search.SearchDetailAccessResolution
import com.quanebex.visink.core.search.SearchDetailTarget
import com.quanebex.visink.core.search.SearchFlowError
import com.quanebex.visink.core.search.SearchFlowState
import com.quanebex.visink.core.search.SearchFlowUiState
import com.quanebex.visink.core.search.SearchMediaKind
import com.quanebex.visink.core.search.SearchQueryScope
import com.quanebex.visink.core.search.SearchRecentQueriesStore
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchRouteEffect
import com.quanebex.visink.core.search.SearchScopePreference
import com.quanebex.visink.core.search.SearchServerAccessRequest
import com.quanebex.visink.core.search.SearchServerActivationOutcome
import com.quanebex.visink.core.search.SearchServerBreakdown
import com.quanebex.visink.core.search.SearchServerConnectionInfo
import com.quanebex.visink.core.search.SearchServerId
import com.quanebex.visink.core.search.SearchSnapshot
import com.quanebex.visink.core.search.SearchSortOption
import com.quanebex.visink.ui.LoadingPulseController
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.common.ConfirmActionOverlay
import com.quanebex.visink.ui.mine.MineActivity
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.navigation.PrimaryTopNavigationView
import com.quanebex.visink.ui.typography.AppTypography
import com.quanebex.visink.ui.typography.InterfaceLayoutMetrics
import kotlinx.coroutines.launch

/**
 * Several flags below coordinate focus, scrolling and query echo. onCreate must bind the views
 * before any render, and flowState must exist before the lifecycle callbacks that check
 * isInitialized.
 */
class SearchActivity : AppCompatActivity() {
    private lateinit var searchScroll: ScrollView
    private lateinit var searchInputContainer: View
    private lateinit var searchInput: SearchQueryEditText
    private lateinit var searchQueryCaret: View
    private lateinit var scopeName: TextView
    private lateinit var scopeActor: TextView
    private lateinit var inlineLoading: View
    private lateinit var hitsDot: View
    private lateinit var resultCount: TextView
    private lateinit var recentRow: View
    private lateinit var recentLabel: TextView
    private lateinit var recentChips: LinearLayout
    private lateinit var scopeToggle: SearchScopeToggleView
    private lateinit var sectionHeader: View
    private lateinit var sectionDivider: View
    private lateinit var sectionTitle: TextView
    private lateinit var sectionLoadingSkeleton: View
    private lateinit var sectionSubtitle: TextView
    private lateinit var serverBreakdown: SearchServerBreakdownView
    private lateinit var resultGridContainer: View
    private lateinit var resultGrid: RecyclerView
    private lateinit var seeAll: View
    private lateinit var seeAllCount: TextView
    private lateinit var seeAllTitle: TextView
    private lateinit var statusPanel: View
    private lateinit var statusProgress: ProgressBar
    private lateinit var statusIcon: SearchStatusGlyphView
    private lateinit var statusTitle: TextView
    private lateinit var statusSubtitle: TextView
    private lateinit var statusAction: TextView
    private lateinit var topNavigation: PrimaryTopNavigationView
    private lateinit var switchServerConfirmation: SearchSwitchServerConfirmation

    /**
     * Uses the application's shared runtime when the application context is a VisInkApplication,
     * and otherwise builds a separate runtime for this activity on first access.
     */
    private val runtime: VisInkRuntime by lazy {
        (applicationContext as? VisInkApplication)?.runtime
            ?: VisInkRuntime.create(applicationContext)
    }
    private lateinit var flowState: SearchFlowState
    /**
     * Last recent-query list turned into chips; renderRecents compares against it so that an
     * unchanged list does not rebuild the chips and lose their focus.
     */
    private var renderedRecentQueries: List<String> = emptyList()
    /**
     * Last list handed to the adapter; renderContent submits only when the new list differs from
     * this one.
     */
    private var renderedItems: List<SearchItem> = emptyList()
    private var loadingPulse: LoadingPulseController? = null
    private lateinit var adapter: SearchAdapter
    /**
     * Handles the settings screen's result: when it names a primary page, the account menu's own
     * focus restore is cancelled so it does not override the focus chosen here. Search focuses the
     * search tab on the next frame, and any other page focuses the avatar after 300 ms.
     */
    private val accountSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (MainActivity.selectedPrimaryPage(result.data) != null) {
            findViewById<AccountMenuOverlayView>(R.id.account_menu_overlay)
                ?.cancelExternalRouteFocusRestore()
        }
        AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) { page ->
            when (page) {
                PrimaryPage.Search -> topNavigation.post {
                    topNavigation.requestFocus(PrimaryTopItem.Search)
                }
                else -> topNavigation.postDelayed(
                    { topNavigation.requestFocus(PrimaryTopItem.Avatar) },
                    300L,
                )
            }
        }
    }
    /**
     * True only when the launch mode resolved to DebugPreview; it selects the preview branches in
     * setup, resume, stop and focus scheduling.
     */
    private var previewMode = false
    /**
     * Set by beginEditing and cleared by finishEditing; text changes reach flowState only while it
     * is true.
     */
    private var queryEditorActive = false
    /**
     * Raised while renderQuery writes state.query into the field, so the text watcher does not
     * send that same text back to flowState.
     */
    private var suppressQueryCallback = false
    /**
     * Set once the preview focus target has been confirmed or there is none; it stops every
     * further attempt.
     */
    private var previewFocusScheduled = false
    /**
     * Guards against posting a second preview focus request from later render calls while the
     * first one is still retrying.
     */
    private var previewFocusRequestPosted = false
    /**
     * Makes onResume run loadInitialResults for the first resume only, unless the server identity
     * later changes.
     */
    private var initialLoadStarted = false
    /**
     * Starts true so the scroll listener keeps the page at the top until settleInitialFocus
     * releases it.
     */
    private var initialViewportLocked = true
    /**
     * Per-item overrides for showing poster chrome; an item with no entry shows it, so the empty
     * default shows it on every card.
     */
    private var previewPosterChromeByItemId: Map<String, Boolean> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch mode depends on whether a preview was requested (the preview action or a
        // state extra) and whether a session exists.
        val identity = runtime.currentSessionIdentity()
        when (ProductionContentPolicy.resolveLaunchMode(
            false,
            intent.action == ACTION_SEARCH_PREVIEW ||
                intent.getStringExtra(EXTRA_STATE) != null,
            identity != null,
        )) {
            // Returns before setContentView, so no view or flowState is initialised; onNewIntent,
            // onStop, onResume and onDestroy check isInitialized for this case.
            ContentLaunchMode.AuthenticationRecovery -> {
                AndroidRootNavigator.sessionExpired(this)
                return
            }
            ContentLaunchMode.DebugPreview -> previewMode = true
            ContentLaunchMode.Runtime -> previewMode = false
        }
        setContentView(R.layout.activity_search)
        // bindViews must run first because every later setup step uses the bound views; flowState
        // is created after setupGrid, which is fine because the adapter's click lambda reads
        // flowState only when a card is clicked.
        bindViews()
        setupGrid()
        // In preview mode no session identity is passed to the top bar.
        setupTopNavigation(identity.takeUnless { previewMode })
        setupAccountMenu()
        installSwitchServerBackHandler()
        // flowState must exist before collectState starts collecting, and before any of the
        // listeners installed next can fire.
        flowState = createFlowState()
        setupInputAndControls()
        setupInitialViewportLock()
        collectState()
        // Outside preview, the first load is started from onResume rather than here.
        if (previewMode) {
            lifecycleScope.launch { flowState.loadInitialResults() }
        }
        if (!previewMode) {
            // A non-blank initial query is pushed into flowState; when the extra is absent or
            // blank, the presentation store is marked ready instead.
            intent.getStringExtra(EXTRA_INITIAL_QUERY)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                flowState.updateQuery(it)
            } ?: SearchPresentationStore.markReady()
        }
        // Both branches go through settleInitialFocus so that the focus request cannot leave the
        // page scrolled away from the top.
        if (intent.getBooleanExtra(EXTRA_FOCUS_TOP_NAVIGATION, false)) {
            settleInitialFocus {
                topNavigation.requestFocus(PrimaryTopItem.Search)
            }
        } else {
            settleInitialFocus { searchInputContainer.requestFocus() }
        }
    }

    /**
     * The new intent replaces the stored one so later reads of extras see it. Focus is moved only
     * when views exist, which is not the case after onCreate returned early for authentication
     * recovery.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_FOCUS_TOP_NAVIGATION, false) &&
            ::topNavigation.isInitialized
        ) {
            settleInitialFocus { topNavigation.requestFocus(PrimaryTopItem.Search) }
        }
    }

    private fun bindViews() {
        searchScroll = findViewById(R.id.search_scroll)
        searchInputContainer = findViewById(R.id.search_input_container)
        searchInput = findViewById(R.id.search_input)
        searchQueryCaret = findViewById(R.id.search_query_caret)
        scopeName = findViewById(R.id.search_scope_name)
        scopeActor = findViewById(R.id.search_scope_actor)
        inlineLoading = findViewById(R.id.search_inline_loading)
        hitsDot = findViewById(R.id.search_hits_dot)
        resultCount = findViewById(R.id.search_count)
        recentRow = findViewById(R.id.search_recent_row)
        recentLabel = findViewById(R.id.search_recent_label)
        recentChips = findViewById(R.id.search_recent_chips)
        scopeToggle = findViewById(R.id.search_scope_toggle)
        sectionHeader = findViewById(R.id.search_section_header)
        sectionDivider = findViewById(R.id.search_section_divider)
        sectionTitle = findViewById(R.id.search_section_title)
        sectionLoadingSkeleton = findViewById(R.id.search_section_loading_skeleton)
        sectionSubtitle = findViewById(R.id.search_section_subtitle)
        serverBreakdown = findViewById(R.id.search_server_breakdown)
        resultGridContainer = findViewById(R.id.search_grid)
        resultGrid = findViewById(R.id.search_grid_recycler)
        seeAll = findViewById(R.id.search_see_all)
        seeAllCount = findViewById(R.id.search_see_all_count)
        seeAllTitle = findViewById(R.id.search_see_all_title)
        statusPanel = findViewById(R.id.search_status_panel)
        statusProgress = findViewById(R.id.search_status_progress)
        statusIcon = findViewById(R.id.search_status_icon)
        statusTitle = findViewById(R.id.search_status_title)
        statusSubtitle = findViewById(R.id.search_status_subtitle)
        statusAction = findViewById(R.id.search_status_action)
        topNavigation = findViewById(R.id.primary_topnav)
        // The confirmation overlay calls back into this activity: confirming activates the other
        // server and opens the detail, and cancelling tells flowState to drop the pending access
        // request.
        switchServerConfirmation = SearchSwitchServerConfirmation(
            overlay = ConfirmActionOverlay.bind(this),
            onConfirm = { request, target, item ->
                lifecycleScope.launch {
                    activateSwitchedServer(request, target, item)
                }
            },
            onCancel = { request ->
                lifecycleScope.launch {
                    flowState.cancelServerAccess(request)
                }
            },
        )
    }

    /**
     * Back first dismisses a visible server-switch confirmation. If there was none, the callback
     * disables itself, re-dispatches back so the next handler (by default finishing the activity)
     * runs, then re-enables itself for the next press.
     */
    private fun installSwitchServerBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(enabled = true) {
                override fun handleOnBackPressed() {
                    if (switchServerConfirmation.dismiss(cancel = true)) {
                        return
                    }
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )
    }

    private fun setupGrid() {
        // A card click only reports the item id; the resulting navigation arrives later as a
        // SearchRouteEffect.OpenDetail.
        adapter = SearchAdapter(emptyList()) { item ->
            flowState.openDetail(item.id)
        }
        resultGrid.layoutManager = GridLayoutManager(this, GRID_COLUMNS)
        resultGrid.adapter = adapter
        // With no item animator, swapping in placeholders or new results redraws at once instead
        // of cross-fading.
        resultGrid.itemAnimator = null
        resultGrid.setHasFixedSize(false)
        // The grid lives inside searchScroll, so nested scrolling is turned off and the outer
        // ScrollView does all scrolling.
        resultGrid.isNestedScrollingEnabled = false
        val gap = resources.getDimensionPixelSize(R.dimen.search_runtime_gap)
        resultGrid.addItemDecoration(
            // Spreads the gap evenly between the grid columns and rows.
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State,
                ) {
                    val position = parent.getChildAdapterPosition(view)
                    if (position == RecyclerView.NO_POSITION) return
                    // Each cell gets left plus right equal to gap minus gap/6, and neighbouring
                    // cells add up to one full gap. With gap 12: column 0 gets left 0 and right
                    // 10, column 1 gets 2 and 8, and column 5 gets 10 and 0. Rows after the first
                    // get the gap on top.
                    val column = position % GRID_COLUMNS
                    outRect.left = column * gap / GRID_COLUMNS
                    outRect.right = gap - (column + 1) * gap / GRID_COLUMNS
                    if (position >= GRID_COLUMNS) outRect.top = gap
                }
            },
        )
        // Pulses the skeleton header and the grid container while placeholders are shown;
        // renderContent turns it on and off, and onStop and onDestroy stop it.
        loadingPulse = LoadingPulseController(
            targets = listOf(sectionLoadingSkeleton, resultGridContainer),
            minAlpha = 0.45161290f,
            maxAlpha = 1f,
            animationsEnabled = true,
        )
    }

    /**
     * The top bar is always bound as signed in; the session may be null only in preview mode.
     */
    private fun setupTopNavigation(session: ProviderSessionIdentity?) {
        topNavigation.bind(
            page = PrimaryPage.Search,
            signedIn = true,
            sessionIdentity = session,
        )
        if (previewMode) {
            loadDebugPreviewContent().avatarResourceId?.let(topNavigation::bindAvatarResource)
        }
        topNavigation.setClockOverride(intent.getStringExtra("primary_topnav_clock_override"))
        // Home and Mine replace this screen by starting their activity and finishing this one;
        // Search and Settings do nothing here.
        topNavigation.setOnPrimarySelected { page ->
            when (page) {
                PrimaryPage.Search,
                PrimaryPage.Settings,
                -> Unit
                PrimaryPage.Home -> {
                    startActivity(MainActivity.createHomeIntent(this, true))
                    finish()
                }
                PrimaryPage.Mine -> {
                    startActivity(MineActivity.intent(this, true))
                    finish()
                }
            }
        }
        // Entering the content from the top bar focuses the search field's container, and
        // returning true reports the request as handled.
        topNavigation.setOnContentEntryRequested {
            searchInputContainer.requestFocus()
            true
        }
    }

    /**
     * The identity is supplied as a lambda so the menu reads the current session each time it
     * opens. Sign-out clears the session, optionally with recent servers, before routing to the
     * signed-out screen.
     */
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
                    AndroidRootNavigator.signedOut(this@SearchActivity)
                }
            },
        )
        if (previewMode) {
            loadDebugPreviewContent().avatarResourceId?.let(topNavigation::bindAvatarResource)
        }
    }

    private fun createFlowState(): SearchFlowState {
        // Only the exact "actor" value selects actor scope; any other or missing value falls back
        // to name scope.
        val requestedScope = if (intent.getStringExtra(EXTRA_QUERY_SCOPE) == QUERY_SCOPE_ACTOR) {
            SearchQueryScope.Actor
        } else {
            SearchQueryScope.Name
        }
        if (previewMode) return createPreviewFlowState(requestedScope)
        val composition = runtime.defaultComposition
        // The trimmed initial query is null when it is missing or blank, which lets a stored
        // presentation be restored.
        val initialQuery = intent.getStringExtra(EXTRA_INITIAL_QUERY)?.trim()
            ?.takeIf(String::isNotEmpty)
        // A restored presentation is only reused when no explicit query was requested.
        val initialSnapshot = if (initialQuery == null) SearchPresentationStore.peek() else null
        // Scope comes from the restored snapshot when there is one, otherwise from the intent
        // extra.
        return SearchFlowState(
            scope = lifecycleScope,
            searchProvider = OverridableSearchItemsProvider(composition),
            recommendationsProvider = SearchActivityRecommendationsProvider(composition),
            serverCatalogProvider = composition.searchServerCatalog,
            serverAccessCoordinator = composition.searchServerAccess,
            recentQueriesStore = acceptanceAwareRecentStore(),
            scopePreferenceStore = runtime.searchScopePreferences,
            initialScope = initialSnapshot?.queryScope ?: requestedScope,
            restoration = initialSnapshot,
        )
    }

    private fun createPreviewFlowState(requestedScope: SearchQueryScope): SearchFlowState =
        error("Search visual states are Debug-only.")

    /**
     * Builds a snapshot for a fixed preview: per-server display names and result counts come from
     * the connections and results, each server gets a zero entry in the next map, and every listed
     * connection is marked active.
     */
    private fun createPreviewFlowStateSnapshot(
        activeServerConnections: List<SearchServerConnectionInfo>,
        content: SearchPreviewContent,
        previewResults: List<SearchResultItem>,
        allServerConnections: List<SearchServerConnectionInfo> = activeServerConnections,
        passwordRequiredServerIds: List<SearchServerId> = emptyList(),
        disabledServerIds: List<SearchServerId> = emptyList(),
    ): SearchSnapshot =
        SearchSnapshot(
            content.query,
            SearchSortOption.Relevance,
            previewResults,
            allServerConnections.associate { it.role to it.displayName },
            allServerConnections.associate { connection ->
                connection.role to previewResults.count { it.server == connection.role }
            },
            allServerConnections.associate { it.role to 0 },
            passwordRequiredServerIds,
            disabledServerIds,
            activeServers = allServerConnections.map { it.role },
        )

    /**
     * Wraps the runtime's recent-query store so that, when acceptance overrides are present,
     * history is read and written through SearchAcceptanceOverrides; otherwise it passes straight
     * through.
     */
    private fun acceptanceAwareRecentStore(): SearchRecentQueriesStore =
        object : SearchRecentQueriesStore {
            override fun loadRecentQueries(): List<String> =
                SearchAcceptanceOverrides.loadHistory(runtime.searchRecentQueries::loadRecentQueries)

            override fun saveRecentQueries(queries: List<String>) {
                if (SearchAcceptanceOverrides.hasOverrides()) {
                    // Queries are walked oldest first (the list reversed), each recorded through
                    // the overrides, and the full list is saved again inside every recordHistory
                    // callback.
                    queries.asReversed().forEach { query ->
                        SearchAcceptanceOverrides.recordHistory(query) {
                            runtime.searchRecentQueries.saveRecentQueries(queries)
                        }
                    }
                } else {
                    runtime.searchRecentQueries.saveRecentQueries(queries)
                }
            }
        }

    private fun loadDebugPreviewContent(): SearchPreviewContent =
        error("Search acceptance content is debug-only.")

    private fun setupInputAndControls() {
        searchInputContainer.setOnClickListener {
            beginEditing()
        }
        // With the field's container focused and not editing, up returns focus to the top bar,
        // down goes to the first visible recent chip or else the scope toggle, and left and right
        // switch between name and actor scope.
        searchInputContainer.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    topNavigation.requestReturnFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val target = recentChips.getChildAt(0)?.takeIf { it.visibility == View.VISIBLE }
                        ?: scopeToggle
                    target.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    lifecycleScope.launch { flowState.setQueryScope(SearchQueryScope.Name) }
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    lifecycleScope.launch { flowState.setQueryScope(SearchQueryScope.Actor) }
                    true
                }
                else -> false
            }
        }
        // Both the IME search action and a hardware Enter key press submit; returning
        // completeAction tells the view whether the event was consumed.
        searchInput.setOnEditorActionListener { _, actionId, event ->
            val completeAction = actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)
            if (completeAction) {
                submitEditing()
            }
            completeAction
        }
        // Back is caught before the IME sees it, so one press closes the editor and hides the
        // keyboard. Both down and up are consumed, but only the down event acts.
        searchInput.setOnPreImeKey { keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    finishEditing()
                }
                true
            } else {
                false
            }
        }
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finishEditing()
                true
            } else {
                false
            }
        }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            // When the sanitizer changes the text, replace triggers this method again with clean
            // text, and that second pass takes the else branch. For example, typed text that needs
            // cleaning is rewritten once and only the cleaned string reaches flowState.
            override fun afterTextChanged(s: Editable?) {
                val raw = s?.toString().orEmpty()
                val sanitized = SearchImeQuerySanitizer.sanitize(raw)
                if (sanitized != raw) {
                    s?.replace(0, s.length, sanitized)
                } else {
                    updateQueryCaret(sanitized)
                    // Programmatic updates from renderQuery and typing while not editing are both
                    // kept out of flowState.
                    if (!suppressQueryCallback && queryEditorActive) {
                        flowState.updateQuery(sanitized)
                    }
                }
            }
        })
        // Hides or shows the drawn caret as the field gains or loses focus, using the text already
        // in the field.
        searchInput.setOnFocusChangeListener { _, focused ->
            updateQueryCaret(searchInput.text?.toString().orEmpty(), focused)
        }
        scopeToggle.setOnClickListener {
            lifecycleScope.launch { flowState.toggleScopePreference() }
        }
        seeAll.setOnClickListener { flowState.openSearchAll() }
        statusAction.setOnClickListener {
            // Only AuthenticationRequired has an action; the other cases are listed so the when
            // stays exhaustive.
            when (flowState.uiState.value.error) {
                SearchFlowError.AuthenticationRequired -> flowState.requestLogin()
                is SearchFlowError.PartialFailure -> Unit
                SearchFlowError.NoServerConfigured,
                SearchFlowError.AllServersFailed,
                SearchFlowError.EmptyResults,
                null -> Unit
            }
        }
    }

    /**
     * The field is made focusable only for editing, since finishEditing turns that off again so
     * D-pad focus rests on the container. The selection is moved to the end so typing appends.
     */
    private fun beginEditing() {
        queryEditorActive = true
        searchInput.isFocusableInTouchMode = true
        searchInput.isFocusable = true
        searchInput.requestFocus()
        searchInput.setSelection(searchInput.text?.length ?: 0)
        updateQueryCaret(searchInput.text?.toString().orEmpty(), focused = true)
        val inputMethods = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethods.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Order matters: the final sanitized text is pushed before finishEditing clears
     * queryEditorActive, then the commit runs in a coroutine. Focus moves at once, without waiting
     * for the commit, so it targets whatever is laid out at that moment.
     */
    private fun submitEditing() {
        searchInput.finishCompositionAndSanitize()
        flowState.updateQuery(searchInput.text?.toString().orEmpty())
        finishEditing()
        lifecycleScope.launch {
            flowState.commitQueryChange()
        }
        moveFocusAfterEditing()
    }

    /**
     * Focus is handed back to the container so the D-pad key handler there takes over again.
     */
    private fun finishEditing() {
        searchInput.finishCompositionAndSanitize()
        queryEditorActive = false
        val inputMethods = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethods.hideSoftInputFromWindow(searchInput.windowToken, 0)
        searchInput.clearFocus()
        searchInput.isFocusable = false
        searchInputContainer.requestFocus()
        updateQueryCaret(searchInput.text?.toString().orEmpty(), focused = false)
    }

    /**
     * Focus goes to the first target available, in this order: the first grid card (only if the
     * grid is visible and the card is shown and focusable), then the first visible recent chip,
     * then the scope toggle.
     */
    private fun moveFocusAfterEditing() {
        val gridTarget = resultGrid
            .takeIf { resultGridContainer.visibility == View.VISIBLE }
            ?.findViewHolderForAdapterPosition(0)
            ?.itemView
            ?.takeIf { it.isShown && it.isFocusable }
        if (gridTarget != null) {
            gridTarget.requestFocus()
            return
        }
        val recentTarget = recentChips.getChildAt(0)?.takeIf { it.visibility == View.VISIBLE }
        if (recentTarget != null) {
            recentTarget.requestFocus()
            return
        }
        scopeToggle.requestFocus()
    }

    /**
     * A separate caret view is drawn only when the field has text and is not focused. It sits at
     * the measured text width plus a gap: text measuring 120 px with a 4 px gap puts it at 124 px.
     */
    private fun updateQueryCaret(
        query: String,
        focused: Boolean = searchInput.hasFocus(),
    ) {
        searchQueryCaret.visibility = if (query.isNotEmpty() && !focused) View.VISIBLE else View.GONE
        if (searchQueryCaret.visibility == View.VISIBLE) {
            searchQueryCaret.translationX =
                searchInput.paint.measureText(query) +
                resources.getDimension(R.dimen.search_runtime_query_caret_gap)
        }
    }

    /**
     * While the lock is on, any scroll away from the top is undone on the next frame, which keeps
     * focus changes during startup from shifting the page.
     */
    private fun setupInitialViewportLock() {
        searchScroll.setOnScrollChangeListener { _, _, y, _, _ ->
            if (initialViewportLocked && y != 0) {
                searchScroll.post {
                    if (initialViewportLocked) {
                        searchScroll.scrollTo(0, 0)
                    }
                }
            }
        }
    }

    /**
     * Scrolls to the top before the focus request and again on the next post and two animation
     * frames, because requesting focus can scroll the ScrollView to show the focused view. The
     * lock is released only after the second animation frame.
     */
    private fun settleInitialFocus(requestFocus: () -> Unit) {
        initialViewportLocked = true
        searchScroll.scrollTo(0, 0)
        searchScroll.post {
            searchScroll.scrollTo(0, 0)
            requestFocus()
            searchScroll.postOnAnimation {
                searchScroll.scrollTo(0, 0)
                searchScroll.postOnAnimation {
                    searchScroll.scrollTo(0, 0)
                    initialViewportLocked = false
                }
            }
        }
    }

    private fun collectState() {
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts from the current
            // state when it comes back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                flowState.uiState.collect(SearchActivityCollectStateCollector(this@SearchActivity))
            }
        }
    }

    /**
     * Recomputes every part of the screen from one state, so it can run repeatedly with the same
     * state; the recents and grid parts skip work when nothing changed.
     */
    internal fun render(state: SearchFlowUiState) {
        renderQuery(state)
        renderScope(state)
        renderRecents(state.recentQueries)
        scopeToggle.setChecked(state.scopePreference == SearchScopePreference.Aggregated)
        inlineLoading.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        // The hit count shows only for an active query that has finished loading.
        val hasCount = !state.isLoading && state.hasActiveQuery
        hitsDot.visibility = if (hasCount) View.VISIBLE else View.GONE
        resultCount.visibility = if (hasCount) View.VISIBLE else View.GONE
        resultCount.text = when {
            state.isLoading -> getString(R.string.search_loading_short)
            state.hasActiveQuery -> getString(R.string.search_hits, state.resultCount, state.serverCount)
            else -> ""
        }

        // Branch order decides the case. An active query that is loading shows placeholders; a
        // finished query with hits shows results; a finished query with zero hits falls through to
        // recommendations if they are allowed, else to None, where renderStatus shows the status
        // panel.
        val contentProjection = when {
            state.hasActiveQuery && state.isLoading -> ContentProjection.Loading
            state.hasActiveQuery && state.resultCount > 0 -> ContentProjection.Results
            state.showsRecommendations -> ContentProjection.Recommendations
            else -> ContentProjection.None
        }
        renderContent(state, contentProjection)
        renderStatus(state, contentProjection)
        schedulePreviewFocus()
    }

    private fun schedulePreviewFocus() {
        // Runs at most once per activity, and only in preview mode; later renders return here.
        if (!previewMode || previewFocusScheduled || previewFocusRequestPosted) return
        // A missing state extra counts as the name-input state, which has no target here, so
        // initial focus is left where settleInitialFocus put it.
        val targetProvider: (() -> View?)? = when (intent.getStringExtra(EXTRA_STATE) ?: STATE_RESULTS_INPUT_NAME) {
            STATE_RESULTS_TOGGLE_FOCUSED -> { { scopeToggle } }
            STATE_RESULTS_CARD_FOCUSED -> {
                { resultGrid.findViewHolderForAdapterPosition(0)?.itemView }
            }
            STATE_RESULTS_RECENT_FOCUSED -> { { recentChips.getChildAt(0) } }
            STATE_AUTHENTICATION_REQUIRED -> {
                { statusAction.takeIf { it.visibility == View.VISIBLE } }
            }
            STATE_NAV_SEARCH_FOCUSED -> { { topNavigation.itemView(PrimaryTopItem.Search) } }
            STATE_RESULTS_SEE_ALL_FOCUSED -> {
                { seeAll.takeIf { it.visibility == View.VISIBLE } }
            }
            else -> null
        }
        // States without a focus target are marked done at once.
        if (targetProvider == null) {
            previewFocusScheduled = true
            return
        }
        previewFocusRequestPosted = true
        searchScroll.postDelayed(
            { requestPreviewFocus(targetProvider, PREVIEW_FOCUS_RETRIES) },
            PREVIEW_FOCUS_DELAY_MS,
        )
    }

    /**
     * Tries to focus the preview target, retrying every 50 ms while the window has no focus or the
     * target is missing, hidden or not focusable. All retries share one counter that starts at
     * 120, so attempts stop about 6 s after the first one, which runs 240 ms after scheduling.
     */
    private fun requestPreviewFocus(target: () -> View?, retriesRemaining: Int) {
        if (previewFocusScheduled || isFinishing || isDestroyed) return
        if (!hasWindowFocus()) {
            if (retriesRemaining > 0) {
                searchScroll.postDelayed(
                    { requestPreviewFocus(target, retriesRemaining - 1) },
                    PREVIEW_FOCUS_RETRY_MS,
                )
            }
            return
        }
        val view = target()
        // In touch mode a plain requestFocus is refused, so requestFocusFromTouch is used there.
        val focused = view != null && view.isShown && view.isFocusable && run {
            if (view.isInTouchMode) view.requestFocusFromTouch() else view.requestFocus()
        }
        if (view == null || !focused) {
            if (retriesRemaining > 0) {
                searchScroll.postDelayed(
                    { requestPreviewFocus(target, retriesRemaining - 1) },
                    PREVIEW_FOCUS_RETRY_MS,
                )
            }
            return
        }
        // After a success it waits 180 ms and checks the view is still attached, focused and still
        // the target, since a re-render can replace grid cards or chips; a failed check retries
        // from the start.
        searchScroll.postDelayed({
            if (view.isAttachedToWindow && view.hasFocus() && target() === view) {
                previewFocusScheduled = true
            } else if (retriesRemaining > 0) {
                requestPreviewFocus(target, retriesRemaining - 1)
            }
        }, PREVIEW_FOCUS_STABILITY_MS)
    }

    private fun renderQuery(state: SearchFlowUiState) {
        // Text is rewritten only when it differs, so keystrokes echoed back by flowState do not
        // reset the selection while typing.
        if ((searchInput.text?.toString().orEmpty()) != state.query) {
            suppressQueryCallback = true
            searchInput.setText(state.query)
            searchInput.setSelection(searchInput.text?.length ?: 0)
            suppressQueryCallback = false
        }
        val hint = getString(
            if (state.queryScope == SearchQueryScope.Name) R.string.search_hint_name else R.string.search_hint_actor,
        )
        // The hint is narrowed horizontally across its whole length.
        searchInput.hint = SpannableString(hint).also { spannable ->
            spannable.setSpan(
                ScaleXSpan(SEARCH_HINT_SCALE_X),
                0,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        updateQueryCaret(state.query)
        val editable = state.query.ifBlank { hint }
        val scopeLabel = getString(
            if (state.queryScope == SearchQueryScope.Name) R.string.search_scope_name else R.string.search_scope_actor,
        )
        // Describes the field as scope label and query, using the hint text when the query is
        // blank.
        searchInputContainer.contentDescription = "$scopeLabel · $editable"
    }

    /**
     * The selected scope gets the selected background and focus colour, and the other gets the
     * idle ones; the actor label also switches between medium and bold font.
     */
    private fun renderScope(state: SearchFlowUiState) {
        val isName = state.queryScope == SearchQueryScope.Name
        scopeName.setBackgroundResource(
            if (isName) R.drawable.search_runtime_scope_selected else R.drawable.search_runtime_scope_idle,
        )
        scopeActor.setBackgroundResource(
            if (isName) R.drawable.search_runtime_scope_idle else R.drawable.search_runtime_scope_selected,
        )
        scopeName.setTextColor(getColor(if (isName) R.color.search_focus_fg else R.color.search_fg_2))
        scopeActor.setTextColor(getColor(if (isName) R.color.search_fg_2 else R.color.search_focus_fg))
        scopeActor.typeface = ResourcesCompat.getFont(this, if (isName) R.font.inter_medium else R.font.inter_bold)
    }

    private fun renderRecents(queries: List<String>) {
        if (queries == renderedRecentQueries) return
        // The chip tag holds its query, so the focused chip can be found again after the rebuild;
        // with duplicate queries, the first match gets focus.
        val focusedTag = currentFocus?.tag as? String
        renderedRecentQueries = queries
        recentChips.removeAllViews()
        queries.forEachIndexed { index, query ->
            val chip = TextView(this).apply {
                id = View.generateViewId()
                tag = query
                // Each chip's content description carries its index and its state description
                // carries the query text.
                contentDescription = "search.recent.$index"
                ViewCompat.setStateDescription(this, query)
                text = query
                textSize = 8f
                setTextColor(getColorStateList(R.color.search_runtime_chip_text))
                setBackgroundResource(R.drawable.search_runtime_chip_selector)
                gravity = Gravity.CENTER
                includeFontPadding = false
                isFocusable = true
                isClickable = true
                setPadding(
                    resources.getDimensionPixelSize(R.dimen.search_runtime_chip_padding_horizontal),
                    0,
                    resources.getDimensionPixelSize(R.dimen.search_runtime_chip_padding_horizontal),
                    0,
                )
                setOnClickListener {
                    lifecycleScope.launch {
                        flowState.applyRecentQueryAndSearch(query)
                    }
                }
            }
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                resources.getDimensionPixelSize(R.dimen.search_runtime_chip_height),
            )
            if (index > 0) {
                // Chips after the first are spaced by 7 dp; dp converts with the display density
                // and truncates, so 7 dp at density 2.0 is 14 px.
                params.marginStart = dp(7)
            }
            chip.layoutParams = params
            recentChips.addView(chip)
        }
        val isEmpty = queries.isEmpty()
        recentLabel.visibility = if (isEmpty) View.GONE else View.VISIBLE
        // The whole recent row's scroll container is hidden when there are no queries, not just
        // the chips.
        findViewById<View>(R.id.search_recent_scroll).visibility = if (isEmpty) {
            View.GONE
        } else {
            View.VISIBLE
        }
        if (focusedTag != null) {
            recentChips.children().firstOrNull { it.tag == focusedTag }?.let { chip ->
                chip.post { chip.requestFocus() }
            }
        }
    }

    private fun renderContent(
        state: SearchFlowUiState,
        projection: ContentProjection,
    ) {
        val items: List<SearchItem>
        when (projection) {
            ContentProjection.Loading -> {
                sectionTitle.text = ""
                sectionSubtitle.text = ""
                serverBreakdown.setEntries(emptyList())
                // Twelve placeholder cards, two rows of six, fill the grid while a query loads.
                items = List(LOADING_RESULT_ROWS * GRID_COLUMNS) { index ->
                    loadingSearchItem("placeholder-$index")
                }
            }
            ContentProjection.Results -> {
                sectionTitle.text = getString(R.string.search_results)
                sectionSubtitle.text = getString(
                    R.string.search_section_count,
                    state.previewResults.size,
                    state.resultCount,
                )
                renderServerBreakdown(state.serverBreakdown)
                // Server colours for results follow the order of the snapshot's active servers.
                items = state.previewResults.map { it.toSearchItem(state.snapshot.activeServers) }
            }
            ContentProjection.Recommendations -> {
                sectionTitle.text = getString(R.string.search_recommended)
                sectionSubtitle.text = getString(R.string.search_recommended_sub)
                serverBreakdown.setEntries(emptyList())
                // One row of placeholders is shown only while recommendations load and none have
                // arrived yet.
                items = if (state.isLoadingRecommendations && state.recommendations.isEmpty()) {
                    List(GRID_COLUMNS) { index ->
                        loadingSearchItem("recommendation-placeholder-$index")
                    }
                } else {
                    // Without active servers, colours are assigned in the order servers first
                    // appear among the recommendations.
                    val recommendationServers = state.snapshot.activeServers
                        .ifEmpty { state.recommendations.map { it.server }.distinct() }
                    state.recommendations
                        .map { it.toSearchItem(recommendationServers) }
                }
            }
            ContentProjection.None -> {
                items = emptyList()
            }
        }
        val isVisible = projection != ContentProjection.None && items.isNotEmpty()
        val isLoading = projection == ContentProjection.Loading
        // Detected through the placeholder flag on the first item, which is set only by
        // loadingSearchItem.
        val isLoadingRecommendations = projection == ContentProjection.Recommendations &&
            items.firstOrNull()?.placeholder == true
        loadingPulse?.setActive(isLoading || isLoadingRecommendations)
        applyContentGeometry(isLoading, isLoadingRecommendations)
        sectionLoadingSkeleton.visibility = if (isLoading) View.VISIBLE else View.GONE
        sectionTitle.visibility = if (isLoading) View.GONE else View.VISIBLE
        sectionSubtitle.visibility = if (isLoading) View.GONE else View.VISIBLE
        serverBreakdown.visibility = if (isLoading) View.GONE else View.VISIBLE
        sectionHeader.contentDescription = if (isLoading) getString(R.string.search_loading_short) else null
        // The header, divider and grid are shown only for a projection other than None that has at
        // least one item.
        sectionHeader.visibility = if (isVisible) View.VISIBLE else View.GONE
        sectionDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
        resultGridContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
        // Resubmitting only on change avoids rebinding the grid on every state emission.
        if (items != renderedItems) {
            renderedItems = items
            adapter.submitItems(items)
        }
        // See all appears only for real results that flowState allows to be opened in full; its
        // title carries the total count and the separate count label stays hidden.
        seeAll.visibility = if (projection == ContentProjection.Results && state.canOpenSearchAll) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (seeAll.visibility == View.VISIBLE) {
            seeAllCount.visibility = View.GONE
            seeAllTitle.text = getString(R.string.search_see_all_title, state.resultCount)
        }
    }

    /**
     * The header height comes from the skeleton or normal dimension and is scaled by the current
     * interface scale; the divider margin is taken unscaled, and the grid always wraps its
     * content.
     */
    private fun applyContentGeometry(
        isLoading: Boolean,
        isLoadingRecommendations: Boolean,
    ) {
        val interfaceScale = AppTypography.currentInterfaceScale()
        val headerHeight = resources.getDimensionPixelSize(
            if (isLoading) R.dimen.search_runtime_skeleton_section_height else R.dimen.search_runtime_section_height,
        )
        sectionHeader.updateLayoutParams<ViewGroup.LayoutParams> {
            height = InterfaceLayoutMetrics.scaledPx(headerHeight, interfaceScale)
        }
        sectionDivider.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = resources.getDimensionPixelSize(
                if (isLoading) {
                    R.dimen.search_runtime_skeleton_divider_margin_top
                } else {
                    R.dimen.search_runtime_divider_margin_top
                },
            )
        }
        resultGridContainer.updateLayoutParams<ViewGroup.LayoutParams> {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Colours are assigned by each entry's position in the breakdown list, using the same palette
     * rule as the cards.
     */
    private fun renderServerBreakdown(entries: List<SearchServerBreakdown>) {
        val servers = entries.map { it.server }
        val visuals = entries.map {
            SearchServerBreakdownVisual(
                serverName = it.displayName,
                count = it.count,
                color = serverColorFor(it.server, servers),
            )
        }
        serverBreakdown.setEntries(visuals)
    }

    private fun renderStatus(
        state: SearchFlowUiState,
        contentProjection: ContentProjection,
    ) {
        // The panel appears only when nothing else is shown for a finished, active query, so a
        // partial failure with visible results never reaches it.
        val shouldShow = contentProjection == ContentProjection.None &&
            state.hasActiveQuery &&
            !state.isLoading
        statusPanel.visibility = if (shouldShow) View.VISIBLE else View.GONE
        if (!shouldShow) return

        statusProgress.visibility = View.GONE
        // No error and EmptyResults share the neutral look; every other error uses the error
        // colours.
        val isEmpty = state.error == null || state.error == SearchFlowError.EmptyResults
        statusPanel.setBackgroundResource(
            if (isEmpty) R.drawable.search_runtime_panel_bg else R.drawable.search_runtime_error_bg,
        )
        statusTitle.setTextColor(getColor(if (isEmpty) R.color.search_fg_1 else R.color.search_error_primary))
        statusSubtitle.setTextColor(getColor(if (isEmpty) R.color.search_fg_3 else R.color.search_error_secondary))
        statusAction.visibility = View.GONE
        // These three errors get the actionable icon style, although only AuthenticationRequired
        // also shows a button.
        val actionableError = state.error == SearchFlowError.NoServerConfigured ||
            state.error == SearchFlowError.AuthenticationRequired ||
            state.error == SearchFlowError.AllServersFailed
        statusIcon.setStyle(
            actionableError = actionableError,
            strokeColor = getColor(if (isEmpty) R.color.search_fg_3 else R.color.search_error_primary),
            fillColor = if (isEmpty) 0x12F5F5F7 else 0x1FFFFFFF,
        )
        when (val error = state.error) {
            SearchFlowError.EmptyResults,
            null,
            -> {
                statusTitle.setText(R.string.search_status_no_results)
                statusSubtitle.setText(R.string.search_status_no_results_sub)
                statusAction.visibility = View.GONE
            }
            SearchFlowError.NoServerConfigured -> {
                renderPassiveStatus(
                    R.string.search_status_no_servers,
                    R.string.search_status_no_servers_sub,
                )
            }
            SearchFlowError.AuthenticationRequired -> {
                renderActionStatus(
                    R.string.search_status_auth,
                    R.string.search_status_auth_sub,
                    R.string.search_action_login,
                )
            }
            SearchFlowError.AllServersFailed -> {
                renderPassiveStatus(
                    R.string.search_status_failed,
                    R.string.search_status_failed_sub,
                )
            }
            is SearchFlowError.PartialFailure -> {
                // The subtitle is formatted with the number of failed servers.
                statusTitle.setText(R.string.search_status_partial)
                statusSubtitle.text = getString(
                    R.string.search_status_partial_sub,
                    error.failedServers.size,
                )
            }
        }
    }

    private fun renderPassiveStatus(
        titleRes: Int,
        subtitleRes: Int,
    ) {
        statusTitle.setText(titleRes)
        statusSubtitle.setText(subtitleRes)
        statusAction.visibility = View.GONE
    }

    /**
     * Shows the action button with the given label; its click is handled in setupInputAndControls.
     */
    private fun renderActionStatus(
        titleRes: Int,
        subtitleRes: Int,
        actionRes: Int,
    ) {
        statusTitle.setText(titleRes)
        statusSubtitle.setText(subtitleRes)
        statusAction.setText(actionRes)
        statusAction.visibility = View.VISIBLE
    }

    internal fun handleRouteEffect(effect: SearchRouteEffect) {
        // The effect is cleared in flowState before it is acted on, including before any finish().
        flowState.consumeRouteEffect()
        when (effect) {
            SearchRouteEffect.OpenHome -> {
                startActivity(MainActivity.createHomeIntent(this, true))
                finish()
            }
            SearchRouteEffect.OpenMine -> {
                startActivity(MineActivity.intent(this, true))
                finish()
            }
            // Opening the account menu is done by clicking the avatar, so it follows the same path
            // as a user click.
            SearchRouteEffect.OpenAccount -> topNavigation.avatar.performClick()
            // Clears the session but keeps recent servers, drops both stored snapshots so nothing
            // from the old session is restored, then routes to the session-expired flow.
            SearchRouteEffect.OpenLogin -> lifecycleScope.launch {
                runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers = false)
                SearchAllSnapshotStore.clear()
                SearchPresentationStore.clear()
                AndroidRootNavigator.sessionExpired(this@SearchActivity)
            }
            is SearchRouteEffect.OpenSearchAll -> {
                // The snapshot is stored under the current session identity string, which may be
                // null when there is no session.
                val currentIdentity = runtime.currentSessionIdentity()?.let(::stableSearchIdentity)
                SearchAllSnapshotStore.publish(currentIdentity, effect.snapshot)
                startActivity(SearchAllActivity.intent(this))
            }
            is SearchRouteEffect.OpenDetail -> lifecycleScope.launch {
                openDetail(effect.itemId)
            }
        }
    }

    /**
     * An id with no routing item does nothing. Otherwise the result's server decides: open now,
     * ask to switch servers first, or show a toast naming the unavailable server.
     */
    private suspend fun openDetail(itemId: String) {
        val item = flowState.routingItem(itemId) ?: return
        when (val resolution = flowState.resolveDetail(itemId)) {
            is SearchDetailAccessResolution.Ready -> openDetailTarget(resolution.target, item)
            is SearchDetailAccessResolution.ConfirmationRequired -> showCrossServerConfirmation(
                request = resolution.request,
                target = resolution.target,
                item = item,
            )
            is SearchDetailAccessResolution.Unavailable -> Toast.makeText(
                this,
                getString(R.string.search_switch_server_unavailable, resolution.displayName),
                Toast.LENGTH_SHORT,
            ).show()
            null -> Unit
        }
    }

    private fun showCrossServerConfirmation(
        request: SearchServerAccessRequest,
        target: SearchDetailTarget,
        item: SearchResultItem,
    ) {
        switchServerConfirmation.show(this, request, target, item)
    }

    /**
     * Only a successful activation opens the detail, and first records the new identity, rebinds
     * the stored search-all snapshot and publishes the current state so this search survives the
     * server switch. A cancelled activation stays silent.
     */
    private suspend fun activateSwitchedServer(
        request: SearchServerAccessRequest,
        target: SearchDetailTarget,
        item: SearchResultItem,
    ) {
        when (val outcome = flowState.activateServer(request)) {
            SearchServerActivationOutcome.Activated -> {
                val currentIdentity = runtime.currentSessionIdentity()?.let(::stableSearchIdentity)
                flowState.rememberServerIdentity(currentIdentity)
                SearchAllSnapshotStore.rebindIdentity(currentIdentity)
                SearchPresentationStore.publish(flowState.uiState.value)
                openDetailTarget(target, item)
            }
            SearchServerActivationOutcome.MissingCredentials -> Toast.makeText(
                this,
                getString(R.string.search_switch_server_missing_password, request.displayName),
                Toast.LENGTH_SHORT,
            ).show()
            is SearchServerActivationOutcome.Failed -> Toast.makeText(
                this,
                getString(R.string.search_switch_server_failed),
                Toast.LENGTH_SHORT,
            ).show()
            SearchServerActivationOutcome.Cancelled -> Unit
        }
    }

    /**
     * Resolves the destination from kind, source id, series id and title; when there is none, or
     * it is a person page the policy does not allow from search, nothing is opened.
     */
    private fun openDetailTarget(target: SearchDetailTarget, item: SearchResultItem) {
        val destination = ContentDetailRouter.resolve(
            itemType = target.mediaKind.providerType,
            itemId = target.sourceItemId,
            seriesId = item.seriesId,
            personName = target.title,
        ) ?: return
        if (destination is RootDestination.PersonDetail &&
            !PersonDetailOriginPolicy.allows(PersonDetailOrigin.Search)
        ) return
        AndroidRootNavigator.detailIntent(this, destination)?.let(::startActivity)
    }

    /**
     * The artwork seed joins source id, title and server name with pipes; a null series id becomes
     * an empty string, and poster chrome defaults to shown.
     */
    private fun SearchResultItem.toSearchItem(activeServers: List<SearchServerId>): SearchItem =
        SearchItem(
            id = id,
            title = title,
            subtitle = subtitle,
            type = mediaKind.providerType,
            sourceItemId = sourceItemId,
            artwork = artwork,
            artworkSeed = "$sourceItemId|$title|$serverDisplayName",
            seriesId = seriesId.orEmpty(),
            serverName = serverDisplayName,
            showPosterChrome = previewPosterChromeByItemId[id] ?: true,
            serverColor = serverColorFor(server, activeServers),
        )

    /**
     * Placeholder cards have blank text and the placeholder flag that renderContent uses to detect
     * loading recommendations.
     */
    private fun loadingSearchItem(id: String): SearchItem =
        SearchItem(
            id = id,
            title = "",
            subtitle = "",
            placeholder = true,
        )

    private fun serverColorFor(
        server: SearchServerId,
        activeServers: List<SearchServerId>,
    ): Int {
        // Known servers take palette colours by position, cycling after five: a server at index 6
        // gets the colour at index 1.
        val index = activeServers.indexOf(server)
        if (index >= 0) {
            return getColor(SERVER_PALETTE[index % SERVER_PALETTE.size])
        }
        // Servers outside the palette get a stable hue from an FNV-1a hash of their id.
        val hue = java.lang.Long.remainderUnsigned(
            server.value.encodeToByteArray().fold(-3750763034362895579L) { acc, byte ->
                (acc xor byte.toLong().and(0xffL)) * 1099511628211L
            },
            360L,
        ).toFloat()
        // The fold xors in each byte as an unsigned value and multiplies, wrapping on Long
        // overflow; remainderUnsigned treats the result as unsigned, so the hue is always 0 to
        // 359, and only the hue varies between such servers.
        return Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.95f))
    }

    /**
     * Joins provider id, server id, server URL and account id with pipes; a null server id leaves
     * an empty field, as in "p||url|acct".
     */
    private fun stableSearchIdentity(identity: ProviderSessionIdentity): String =
        "${identity.providerId.value}|${identity.serverId.orEmpty()}|${identity.serverUrl}|${identity.accountId}"

    /**
     * Matches Series and Person ignoring case; any other type string maps to Movie.
     */
    private fun mediaKind(type: String): SearchMediaKind =
        when {
            type.equals("Series", ignoreCase = true) -> SearchMediaKind.Series
            type.equals("Person", ignoreCase = true) -> SearchMediaKind.Person
            else -> SearchMediaKind.Movie
        }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The single choice render makes about what the content area shows; renderContent and
     * renderStatus both depend on it.
     */
    private enum class ContentProjection { None, Loading, Recommendations, Results }

    private fun LinearLayout.children(): Sequence<View> = sequence {
        for (index in 0 until childCount) yield(getChildAt(index))
    }

    override fun onStop() {
        // Saves the current state for a later restore unless this is preview mode or onCreate
        // returned before flowState existed.
        if (!previewMode && ::flowState.isInitialized) {
            SearchPresentationStore.publishIfActive(flowState.uiState.value)
        }
        loadingPulse?.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // While a query is active, only the identity is recorded and the shown results are kept.
        // Otherwise a changed identity clears both stores and reloads if a load has already run;
        // on the first resume the load runs in the block below instead. For example, a first
        // resume after a server change loads once, not twice.
        if (::flowState.isInitialized && !previewMode) {
            lifecycleScope.launch {
                val currentIdentity = runtime.currentSessionIdentity()?.let(::stableSearchIdentity)
                if (flowState.uiState.value.hasActiveQuery) {
                    flowState.rememberServerIdentity(currentIdentity)
                } else {
                    val identityChanged = flowState.applyCurrentServerIdentity(currentIdentity)
                    if (identityChanged) {
                        SearchAllSnapshotStore.clear()
                        SearchPresentationStore.clear()
                    }
                    if (identityChanged && initialLoadStarted) {
                        flowState.loadInitialResults()
                    }
                }
                flowState.refreshScopePreferenceFromStore()
                if (!initialLoadStarted) {
                    initialLoadStarted = true
                    flowState.loadInitialResults()
                }
            }
        }
    }

    override fun onDestroy() {
        loadingPulse?.stop()
        if (::flowState.isInitialized) {
            // Releases flowState, which was created with this activity's lifecycleScope.
            flowState.clear()
        }
        super.onDestroy()
    }

    companion object {
        const val ACTION_SEARCH_PREVIEW = "com.quanebex.visink.action.SEARCH_PREVIEW"
        private const val EXTRA_FOCUS_TOP_NAVIGATION = "focus_top_navigation"
        private const val EXTRA_INITIAL_QUERY = "initial_query"
        private const val EXTRA_QUERY_SCOPE = "query_scope"
        private const val EXTRA_STATE = "state"
        private const val QUERY_SCOPE_ACTOR = "actor"
        private const val PREVIEW_FOCUS_DELAY_MS = 240L
        private const val PREVIEW_FOCUS_RETRY_MS = 50L
        private const val PREVIEW_FOCUS_STABILITY_MS = 180L
        private const val PREVIEW_FOCUS_RETRIES = 120
        private const val GRID_COLUMNS = 6
        private const val LOADING_RESULT_ROWS = 2
        private const val SEARCH_HINT_SCALE_X = 0.955f
        private const val STATE_ALL_SERVERS_FAILED = "all_servers_failed"
        private const val STATE_AUTHENTICATION_REQUIRED = "authentication_required"
        private const val STATE_EMPTY = "empty"
        private const val STATE_IDLE_RECOMMENDATIONS = "idle_recommendations"
        private const val STATE_LOADING_RECOMMENDATIONS = "loading_recommendations"
        private const val STATE_LOADING_RESULTS = "loading_results"
        private const val STATE_NAV_SEARCH_FOCUSED = "nav_search_focused"
        private const val STATE_NO_SERVER_CONFIGURED = "no_server_configured"
        private const val STATE_PARTIAL_FAILURE = "partial_failure"
        private const val STATE_PARTIAL_FAILURE_EMPTY = "partial_failure_empty"
        private const val STATE_RESULTS_CARD_FOCUSED = "results_card_focused"
        private const val STATE_RESULTS_INPUT_ACTOR = "results_input_actor"
        private const val STATE_RESULTS_INPUT_NAME = "results_input_name"
        private const val STATE_RESULTS_RECENT_FOCUSED = "results_recent_focused"
        private const val STATE_RESULTS_SEE_ALL_FOCUSED = "results_see_all_focused"
        private const val STATE_RESULTS_TOGGLE_FOCUSED = "results_toggle_focused"
        /**
         * Preview states that show results with a specific element focused.
         */
        private val RESULT_FOCUS_STATES = setOf(
            STATE_RESULTS_INPUT_NAME,
            STATE_RESULTS_INPUT_ACTOR,
            STATE_RESULTS_RECENT_FOCUSED,
            STATE_RESULTS_TOGGLE_FOCUSED,
            STATE_RESULTS_CARD_FOCUSED,
            STATE_RESULTS_SEE_ALL_FOCUSED,
            STATE_NAV_SEARCH_FOCUSED,
        )
        /**
         * Five colours; serverColorFor cycles through them by server position.
         */
        private val SERVER_PALETTE = intArrayOf(
            R.color.search_server_0,
            R.color.search_server_1,
            R.color.search_server_2,
            R.color.search_server_3,
            R.color.search_server_4,
        )

        fun start(activity: Activity) {
            activity.startActivity(intent(activity))
        }

        fun startPreview(activity: Activity) {
            activity.startActivity(intent(activity, preview = true))
        }

        /**
         * A blank initial query is left out of the intent, and actor scope is sent as the extra
         * value that createFlowState checks for.
         */
        fun intent(
            context: android.content.Context,
            focusTopNavigation: Boolean = false,
            preview: Boolean = false,
            initialQuery: String? = null,
            actorScope: Boolean = false,
        ): Intent =
            Intent(context, SearchActivity::class.java).apply {
                if (preview) {
                    action = ACTION_SEARCH_PREVIEW
                }
                putExtra(EXTRA_FOCUS_TOP_NAVIGATION, focusTopNavigation)
                initialQuery?.takeIf(String::isNotBlank)?.let { putExtra(EXTRA_INITIAL_QUERY, it) }
                if (actorScope) putExtra(EXTRA_QUERY_SCOPE, QUERY_SCOPE_ACTOR)
            }
    }
}
