/*
 * Shows one library folder as a six-column poster grid under a chip toolbar, with top navigation,
 * an account menu and an artwork backdrop. onCreate picks one of two paths once. The legacy path
 * pages cards through LibraryCategoryAcceptanceOverrides.fetch and filters them with locally built
 * chips. The flow path hands loading to LibraryFlowState and redraws the screen in
 * renderLibraryState from each uiState it emits. usesLegacyFlow is set before any setup and
 * decides which branch every later handler takes. Much of the code steers D-pad focus between
 * chips, grid, status views and the sort or facet overlay, which blocks the page's own focus while
 * it is open.
 */
package com.quanebex.visink.ui.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilUtils
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.library.EmptyLibraryItemsProvider
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryContentFilter
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.library.LibraryFlowPhase
import com.quanebex.visink.core.library.LibraryFlowState
import com.quanebex.visink.core.library.LibraryFlowUiState
import com.quanebex.visink.core.library.LibraryItem
import com.quanebex.visink.core.library.LibraryItemsProvider
import com.quanebex.visink.core.library.LibraryMediaKind
import com.quanebex.visink.core.library.LibraryOverlay
import com.quanebex.visink.core.library.LibraryRouteEffect
import com.quanebex.visink.core.library.LibrarySortDirection
import com.quanebex.visink.core.navigation.ContentDetailRouter
import com.quanebex.visink.core.navigation.RootDestination
import com.quanebex.visink.core.person.PersonDetailOrigin
import com.quanebex.visink.core.person.PersonDetailOriginPolicy
import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.HomeAtmosphereBaseView
import com.quanebex.visink.ui.HomeAtmosphereTintView
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.artwork.AtmosphereScenes
import com.quanebex.visink.ui.artwork.loadBakedAtmosphere
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.card.VisInkPortraitCardPresentation
import com.quanebex.visink.ui.common.StatusClockView
import com.quanebex.visink.ui.mine.MineActivity
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.search.SearchActivity
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Views are bound in bindViews before anything else touches them. onCreate can return before that
 * when there is no session, so onResume and onDestroy check isInitialized before using session or
 * views.
 */
class LibraryCategoryActivity : AppCompatActivity() {

    // ── 成员变量 ──

    private lateinit var sessionIdentity: ProviderSessionIdentity
    /**
     * Every branch that behaves differently for previews tests this value; NONE is the normal
     * screen backed by a real session.
     */
    private var previewMode = PreviewMode.NONE

    // 设置页返回主页面时，让头像重新获得焦点
    private val accountSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (MainActivity.selectedPrimaryPage(result.data) != null) {
                val overlay: AccountMenuOverlayView? = findViewById(R.id.account_menu_overlay)
                overlay?.cancelExternalRouteFocusRestore()
            }
            AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) {
                // Runs only if the navigator invokes the callback. Focus returns to the avatar
                // after a 300 ms delay, and making it focusable in touch mode lets requestFocus
                // succeed outside D-pad mode too.
                avatarView.postDelayed({
                    avatarView.isFocusableInTouchMode = true
                    avatarView.requestFocus()
                }, 300L)
            }
        }

    // ── Views ──

    private lateinit var rootView: View
    private lateinit var titleView: TextView
    private lateinit var countView: TextView
    internal lateinit var chipRow: ChipFlowLayout
    internal lateinit var grid: LibraryCategoryGridView
    private lateinit var loading: LibraryLoadingSkeletonView
    private lateinit var emptyContainer: LinearLayout
    private lateinit var emptyMsg: TextView
    private lateinit var errorContainer: LinearLayout
    private lateinit var errorMsg: TextView
    private lateinit var errorRetry: TextView
    private lateinit var clockView: StatusClockView
    private lateinit var avatarView: TopNavAvatarView
    private lateinit var navHome: TextView
    private lateinit var navSearch: TextView
    private lateinit var navMine: TextView
    private lateinit var sortBtn: TextView

    private lateinit var overlayContainer: View
    private lateinit var overlayPanel: View
    private lateinit var overlayIcon: ImageView
    private lateinit var overlayTitle: TextView
    private lateinit var overlaySubtitle: TextView
    private lateinit var overlayDivider: View
    private lateinit var overlayOptions: LinearLayout
    /**
     * The view that regains focus when the overlay closes. The control that opened the overlay
     * sets it, and renderOverlay clears it once it has posted the focus request.
     */
    private var overlayFocusRestore: View? = null

    private lateinit var atmosphereContainer: View
    private lateinit var atmosphereBase: HomeAtmosphereBaseView
    private lateinit var atmosphereBroad: ImageView
    private lateinit var atmosphereDetail: ImageView
    internal lateinit var atmosphereTint: HomeAtmosphereTintView
    private lateinit var ambientBackground: View
    /**
     * Header views that applyPageScrollOffset shifts, so the top chrome scrolls away together with
     * the grid.
     */
    private lateinit var pageChromeViews: List<View>
    internal lateinit var libraryFlow: LibraryFlowState
    /**
     * Last overlay drawn. renderOverlay compares each state against it and skips rebuilding the
     * panel when the overlay is unchanged.
     */
    private var renderedOverlay: LibraryOverlay? = null
    /**
     * Chip id to refocus after the next list swap. It is set when a filter chip is clicked and
     * cleared once a focus request for it has been made.
     */
    private var pendingLibraryFocusId: Int? = null
    /**
     * Item list last turned into cards. It is compared by equality, so an emission that carries
     * the same items does not resubmit the adapter.
     */
    private var renderedFlowItemsSource: List<LibraryItem>? = null

    // ── 数据 ──

    private val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime
            ?: VisInkRuntime.create(applicationContext)
    }
    /**
     * Folder id from the intent. A null or blank value sends onCreate down the legacy path, where
     * loadPage then gets no page.
     */
    private var collectionParentId: String? = null
    private var collectionTitle = ""

    private lateinit var adapter: LibraryCategoryCardAdapter
    /**
     * Legacy path only: cards gathered across pages, in order. The adapter receives copies, so
     * later appends to this list do not alter a list it already holds.
     */
    private val loadedItems = mutableListOf<LibraryCategoryCard>()

    // ── 筛选配置 ──

    private var settings = LibraryBrowseSettings()

    // ── Chip ──

    private lateinit var chipDefs: List<ChipDef>
    /**
     * Legacy chips in display order; the CHIP_FOCUSED preview focuses the first one.
     */
    private val chipViews = mutableListOf<TextView>()
    /**
     * Key of the production chip row last built. It is reset to null when the design pose toolbar
     * replaces the row, so the next production render rebuilds it.
     */
    private var renderedChipSignature: String? = null

    /**
     * Legacy paging cursor: the index of the next item to fetch, which equals the number of items
     * fetched so far.
     */
    private var loadedOffset = 0
    /**
     * Server total for the current legacy filter; paging stops once loadedItems reaches it.
     */
    private var totalCount = 0
    /**
     * Guards loadPage, so scroll callbacks cannot start a second fetch while one is still running.
     */
    private var isPageLoading = false
    /**
     * True while the flow path still wants to focus poster 0. The adapter data observer and
     * delayed retries read it, and a successful focus clears it.
     */
    private var awaitingInitialPosterFocus = false
    private var didRequestInitialPosterFocus = false
    /**
     * Retries used by focusFirstPosterWhenReady, capped by MAX_INITIAL_FOCUS_ATTEMPTS and reset by
     * requestInitialPosterFocus.
     */
    private var initialPosterFocusAttempts = 0
    /**
     * One-shot flags, so the filter chip is focused only on the first loading or empty state and
     * not on every later emission.
     */
    private var didRequestInitialLoadingFocus = false
    private var didRequestInitialEmptyFocus = false

    // ── 入口参数 ──

    /** 分类容器是否包含集合；键缺失时为 false。 */
    private var containsCollections = false

    /** 是否列出集合内的条目；键缺失时为 false。 */
    private var listsCollectionItems = false

    /**
     * Makes sure a flow preview's scripted action (filter, sort or genre overlay) runs only once,
     * on the first Loaded state.
     */
    private var didApplyFlowPreviewState = false
    /**
     * Chosen once in onCreate. Nearly every handler branches on it, so it must not change after
     * setup.
     */
    private var usesLegacyFlow = true
    /**
     * Cards built from the last rendered item list; restorePendingFlowFocusIfReady waits until the
     * adapter's current list equals this.
     */
    private var renderedFlowCards: List<LibraryCategoryCard> = emptyList()

    /**
     * Whether the design pose toolbar has already been built, so later renders only refresh the
     * sort label.
     */
    private var renderedDesignPoseToolbar = false
    /**
     * Artwork currently shown behind the page. renderLibraryAtmosphere dedupes on it, and the load
     * callback checks it to ignore stale results.
     */
    internal var renderedAtmosphereArtwork: ArtworkResource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previewMode = PreviewMode.NONE
        if (previewMode == PreviewMode.NONE) {
            // With no current session the screen hands off to the session-expired route and
            // returns before any view is bound.
            val session = runtime.currentSessionIdentity()
            if (session == null) {
                AndroidRootNavigator.sessionExpired(this)
                return
            }
            sessionIdentity = session
        } else {
            sessionIdentity = previewSessionIdentity()
        }

        // The layout must be inflated and bindViews run before any view field below is read.
        setContentView(R.layout.screen_library_category)
        bindViews()

        // In flow previews a missing folder id falls back to a fixed debug id, so
        // initializeLibraryFlow has one to use.
        collectionParentId = intent.getStringExtra(EXTRA_PARENT_ID)
            ?: if (previewMode.isFlowPreview()) "debug-library" else null
        containsCollections = intent.getBooleanExtra(EXTRA_CONTAINS_COLLECTIONS, false)
        listsCollectionItems = intent.getBooleanExtra(EXTRA_LISTS_COLLECTION_ITEMS, false)
        // A missing title extra falls back to a string resource. The title is also kept in
        // collectionTitle for the flow provider.
        val title = intent.getStringExtra(EXTRA_TITLE)
            ?: getString(R.string.libcat_empty_default)
        collectionTitle = title
        titleView.text = title
        countView.text = ""

        when (previewMode) {
            PreviewMode.NONE -> {
                // A real session binds the avatar and installs the account menu. Previews show
                // fixed clock and avatar text instead.
                avatarView.bind(sessionIdentity)
                clockView.setOverrideText(null)
                installAccountMenu()
            }
            else -> {
                clockView.setOverrideText("21:34")
                avatarView.text = "S"
                applyDebugPreviewBrandAssets()
            }
        }

        wireTopnavClicks()
        // Flow previews always take the flow path. Otherwise the legacy path is used for any other
        // preview mode, when acceptance overrides are active, or when no folder id was passed. For
        // example, a normal launch with a folder id and no override gives false, which means the
        // flow path.
        usesLegacyFlow =
            !previewMode.isFlowPreview() &&
                (previewMode != PreviewMode.NONE ||
                    LibraryCategoryAcceptanceOverrides.hasOverride() ||
                    collectionParentId.isNullOrBlank())
        // The flow path places the sort trigger inside the chip row, so it is first detached from
        // its layout parent.
        if (!usesLegacyFlow) {
            moveSortTriggerIntoToolbar()
        }

        // chipDefs must exist before renderChips. The grid and adapter are set up before loadPage
        // or applyPreviewState submit cards into them.
        if (usesLegacyFlow) {
            chipDefs = buildChipDefs()
            renderChips()
            setupGrid()
            wireSortBtn()
            wireEmptyActions()
            if (previewMode != PreviewMode.NONE) {
                applyPreviewState()
            } else {
                loadPage(reset = true)
            }
            return
        }

        // libraryFlow is created before setupGrid, because the grid callbacks on this path call
        // into it.
        initializeLibraryFlow()
        setupGrid()
        wireSortBtn()
        wireEmptyActions()

        // Rendering is started before the initial load is launched. Both coroutines run in
        // lifecycleScope and end with the activity.
        lifecycleScope.launch {
            libraryFlow.uiState.collect { state -> renderLibraryState(state) }
        }
        lifecycleScope.launch {
            libraryFlow.loadInitialContent()
        }
    }

    override fun onResume() {
        super.onResume()
        // sessionIdentity is unassigned when onCreate returned early. Otherwise the navigator
        // compares the stored session with the current one and may recreate the screen.
        if (previewMode == PreviewMode.NONE && ::sessionIdentity.isInitialized) {
            AndroidRootNavigator.recreateIfSessionChanged(
                this,
                sessionIdentity,
                runtime.currentSessionIdentity()
            )
        }
    }

    override fun onDestroy() {
        // Coil requests still in flight for the two artwork views are disposed; the guard covers
        // an onCreate that returned before bindViews.
        if (::atmosphereBroad.isInitialized) {
            CoilUtils.dispose(atmosphereBroad)
            CoilUtils.dispose(atmosphereDetail)
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On the flow path an open overlay is closed first and back goes no further. Otherwise the
        // default back handling runs.
        if (!usesLegacyFlow) {
            if (::libraryFlow.isInitialized) {
                val state = libraryFlow.uiState.value
                if (state.overlay != null) {
                    closeOverlayAndRestoreFocus()
                    return
                }
            }
        }
        super.onBackPressed()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.libcat_root)
        ambientBackground = findViewById(R.id.libcat_ambient_background)
        atmosphereContainer = findViewById(R.id.libcat_atmosphere)
        atmosphereBase = findViewById(R.id.libcat_atmosphere_base)
        atmosphereBroad = findViewById(R.id.libcat_atmosphere_broad)
        atmosphereDetail = findViewById(R.id.libcat_atmosphere_detail)
        atmosphereTint = findViewById(R.id.libcat_atmosphere_tint)
        titleView = findViewById(R.id.libcat_title)
        countView = findViewById(R.id.libcat_count)
        chipRow = findViewById(R.id.libcat_chip_row)
        chipRow.horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
        chipRow.verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_row_gap)
        // After each chip row layout the grid's top padding is set to the row's bottom plus a gap.
        // For example, bottom 200 and a gap of 24 give 224. The listener reads grid, which is
        // bound a few lines later, but it only fires after layout.
        chipRow.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val gridTop = chipRow.bottom +
                resources.getDimensionPixelSize(R.dimen.libcat_grid_chip_gap)
            if (grid.paddingTop != gridTop) {
                grid.setPadding(grid.paddingLeft, gridTop, grid.paddingRight, grid.paddingBottom)
                // Padding changes only when the row height actually moved, so the focused poster
                // is recentred only then.
                grid.recenterFocusedPosterAfterLayout()
            }
            // An open overlay panel follows the chip row when the row reflows.
            if (::overlayContainer.isInitialized && overlayContainer.visibility == View.VISIBLE) positionOverlayPanel()
        }
        grid = findViewById(R.id.libcat_grid)
        loading = findViewById(R.id.libcat_loading_surface)
        emptyContainer = findViewById(R.id.libcat_empty_container)
        emptyMsg = findViewById(R.id.libcat_empty_msg)
        errorContainer = findViewById(R.id.libcat_error_container)
        errorMsg = findViewById(R.id.libcat_error_msg)
        errorRetry = findViewById(R.id.libcat_error_retry)
        clockView = findViewById(R.id.libcat_top_time)
        avatarView = findViewById(R.id.libcat_avatar)
        navHome = findViewById(R.id.libcat_nav_home)
        navSearch = findViewById(R.id.libcat_nav_search)
        navMine = findViewById(R.id.libcat_nav_mine)
        sortBtn = findViewById(R.id.libcat_sort_btn)
        // These views are translated together by applyPageScrollOffset; chipRow is among them, so
        // anything inside it moves with it.
        pageChromeViews = listOf<View>(
            findViewById(R.id.libcat_topnav),
            findViewById(R.id.libcat_eyebrow),
            findViewById(R.id.libcat_title_row),
            chipRow,
        )

        overlayContainer = findViewById(R.id.libcat_overlay_container)
        overlayPanel = findViewById(R.id.libcat_dropdown_panel)
        overlayIcon = findViewById(R.id.libcat_overlay_icon)
        overlayTitle = findViewById(R.id.libcat_overlay_title)
        overlaySubtitle = findViewById(R.id.libcat_overlay_subtitle)
        overlayDivider = findViewById(R.id.libcat_overlay_divider)
        overlayOptions = findViewById(R.id.libcat_overlay_options)

        // Back released while focus is inside the overlay closes it on the flow path. Returning
        // false lets other keys and the legacy path pass through.
        overlayContainer.setOnKeyListener { _, keyCode, event ->
            if (!usesLegacyFlow && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                closeOverlayAndRestoreFocus()
                true
            } else {
                false
            }
        }
    }

    private fun installAccountMenu() {
        // The session is supplied as a lambda, so the menu reads the current field value each time
        // rather than a copy taken at install.
        AccountMenuOverlayView.install(
            this,
            avatarView,
            { sessionIdentity },
            { accountSettingsLauncher.launch(MainActivity.createSettingsIntent(this)) },
            ::signOut,
        )
    }

    private fun signOut(clearRecentServers: Boolean) {
        // The session is cleared first and navigation to the signed-out route happens only after
        // that suspend call returns.
        lifecycleScope.launch {
            runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers)
            AndroidRootNavigator.signedOut(this@LibraryCategoryActivity)
        }
    }

    private fun wireTopnavClicks() {
        // Each top navigation target is started and this activity then finishes, so it does not
        // stay in the back stack behind the new page.
        navHome.setOnClickListener {
            startActivity(MainActivity.createHomeIntent(this, true))
            finish()
        }
        navSearch.setOnClickListener {
            startActivity(
                SearchActivity.intent(this, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
            finish()
        }
        navMine.setOnClickListener {
            startActivity(MineActivity.intent(this, true))
            finish()
        }
    }

    private fun wireSortBtn() {
        // On the legacy path sorting is not available and only shows a toast. On the flow path the
        // button remembers itself for focus restore and asks the flow to open the sort overlay.
        if (usesLegacyFlow) {
            sortBtn.setOnClickListener { toast(R.string.library_sort_pending_toast) }
            return
        }
        sortBtn.setOnClickListener {
            overlayFocusRestore = sortBtn
            libraryFlow.openSortOverlay()
        }
    }

    private fun moveSortTriggerIntoToolbar() {
        (sortBtn.parent as? ViewGroup)?.removeView(sortBtn)
        configureProductionSortTrigger()
        // Up from the sort button goes to the home tab.
        sortBtn.nextFocusUpId = R.id.libcat_nav_home
    }

    @SuppressLint("SetTextI18n")
    private fun configureProductionSortTrigger() {
        // Gives the sort button the same height, background, text colours and padding as a chip,
        // so it sits in the chip row as one of them.
        sortBtn.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                resources.getDimensionPixelSize(R.dimen.libcat_chip_height),
            )
        sortBtn.background = ContextCompat.getDrawable(this, R.drawable.libcat_chip_background)
        sortBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.libcat_chip_text_color))
        sortBtn.setPadding(
            resources.getDimensionPixelSize(R.dimen.libcat_chip_padding_h),
            0,
            resources.getDimensionPixelSize(R.dimen.libcat_chip_padding_h),
            0,
        )
        // 尺寸资源为 px，换算成 sp 后设置字号
        sortBtn.textSize = resources.getDimension(R.dimen.libcat_chip_text_size) /
            resources.displayMetrics.scaledDensity
        // Sort icon on the left and a down chevron on the right.
        sortBtn.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_lib_sort_toolbar,
            0,
            R.drawable.ic_lib_chevron_down,
            0,
        )
        sortBtn.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.libcat_sort_icon_gap)
        sortBtn.gravity = Gravity.CENTER
    }

    private fun wireEmptyActions() {
        // The retry button is the only status action wired here; empty states just show a message.
        errorRetry.setOnClickListener { retryLibraryFromStatus() }
    }

    private fun requestSelectedFilterChipFocus(filter: LibraryContentFilter) {
        // The grid is scrolled back to its origin first, then the matching chip is focused on a
        // later frame after it has been laid out. A missing chip is ignored.
        grid.resetToPageOrigin()
        chipRow.post { chipRow.findViewById<View>(selectedFilterChipId(filter))?.requestFocus() }
    }

    /**
     * Maps each content filter to a fixed chip id, so focus and pending-focus code can find the
     * chip for a filter.
     */
    private fun selectedFilterChipId(filter: LibraryContentFilter): Int = when (filter) {
        LibraryContentFilter.All -> R.id.libcat_chip_all
        LibraryContentFilter.Unwatched -> R.id.libcat_chip_unplayed
        LibraryContentFilter.Resumable -> R.id.libcat_chip_resumable
    }

    private fun retryLibraryFromStatus() {
        // Legacy retry also resets the filter to All, redraws the chips and reloads from the first
        // page. The flow path delegates retry to the flow.
        if (usesLegacyFlow) {
            settings = settings.copy(filter = LibraryFilter.All)
            renderChips()
            loadPage(reset = true)
        } else {
            lifecycleScope.launch { libraryFlow.retry() }
        }
    }

    /**
     * Only the first two chips carry a real filter. Chips with a null filter only show a toast,
     * and the last one is the ghost "more" chip.
     */
    private fun buildChipDefs(): List<ChipDef> = listOf(
        ChipDef(getString(R.string.library_filter_all), LibraryFilter.All, false, R.id.libcat_chip_all),
        ChipDef(getString(R.string.library_filter_unplayed), LibraryFilter.Unplayed, false, R.id.libcat_chip_unplayed),
        ChipDef(getString(R.string.library_chip_continue), null, false, R.id.libcat_chip_continue),
        ChipDef(getString(R.string.library_chip_4k), null, false, R.id.libcat_chip_4k),
        ChipDef(getString(R.string.library_chip_hdr), null, false, R.id.libcat_chip_hdr),
        ChipDef(getString(R.string.library_chip_subtitles), null, false, R.id.libcat_chip_subtitle),
        ChipDef(getString(R.string.library_chip_filter), null, true, R.id.libcat_chip_filter_more),
    )

    @SuppressLint("SetTextI18n")
    private fun renderChips() {
        // The row is rebuilt from scratch on each call, so the selection state always matches
        // settings.filter.
        chipRow.removeAllViews()
        chipViews.clear()
        for (def in chipDefs) {
            val chip = (LayoutInflater.from(this)
                .inflate(R.layout.item_libcat_chip, chipRow, false) as TextView)
            chip.id = def.rid
            // Ghost chips get two leading spaces before their label in addition to the plus icon.
            chip.text = if (def.ghost) "  " + def.label else def.label
            // A chip is selected only when it has a filter equal to the current one; chips with a
            // null filter are never selected.
            chip.isSelected = def.filter != null && def.filter == settings.filter
            if (def.ghost) {
                // 预留 chip：弱化背景并带加号图标
                chip.background = ContextCompat.getDrawable(this, R.drawable.library_chip_ghost_background)
                chip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lib_plus, 0, 0, 0)
                chip.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.libcat_chip_plus_gap)
            }
            chip.setOnClickListener {
                when {
                    // 有真实筛选的 chip：切换筛选并从首页重新加载
                    def.filter != null -> {
                        settings = settings.copy(filter = def.filter)
                        renderChips()
                        loadPage(reset = true)
                    }
                    // 其余 chip 暂无筛选功能，仅提示
                    def.ghost -> toast(R.string.library_filter_pending_toast)
                    else -> toast(R.string.library_filter_pending_toast)
                }
            }
            // Chips keep the order of chipDefs in both the row and chipViews.
            chipRow.addView(chip)
            chipViews.add(chip)
        }
    }

    // ── 格子初始化 ──────────────────────────────────────────────────────────────

    private fun setupGrid() {
        // On the legacy path, outside previews, a click resolves a detail destination from the
        // card. A person destination opens only if the origin policy allows the library, and a
        // null destination or missing intent does nothing. On the flow path the flow selects the
        // item and any route effect it produces is dispatched at once.
        adapter = LibraryCategoryCardAdapter { card ->
            if (usesLegacyFlow && previewMode == PreviewMode.NONE) {
                val destination = ContentDetailRouter.resolve(
                    toContentType(card.kind),
                    card.id,
                    card.seriesId,
                    card.title
                )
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
        // The grid has no item animations and a fixed size; spacing comes from
        // GridSpacingDecoration.
        val spaceGapPx = resources.getDimensionPixelSize(R.dimen.libcat_grid_gap)
        grid.layoutManager = object : GridLayoutManager(this, GRID_SPAN) {}
        grid.adapter     = adapter
        grid.itemAnimator = null
        grid.setHasFixedSize(true)
        if (!usesLegacyFlow) {
            // Flow path only: every full change or insertion retries the first-poster focus, which
            // does nothing unless it is still awaited.
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() = focusFirstPosterWhenReady()
                override fun onItemRangeInserted(
                    positionStart: Int,
                    itemCount: Int
                ) = focusFirstPosterWhenReady()
            })
        }
        // The decoration is added only once, even if setupGrid runs again.
        if (grid.itemDecorationCount == 0) {
            grid.addItemDecoration(GridSpacingDecoration(
                span = GRID_SPAN,
                gap = spaceGapPx,
            ))
        }
        // The grid reports its page scroll offset, and the header chrome moves by the same amount.
        grid.setOnPageScrollOffsetChanged { offsetPx ->
            applyPageScrollOffset(offsetPx)
        }
        grid.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Each attached poster reports focus. The adapter is told about the interaction,
                // the poster is recentred, and on the flow path the flow learns the focused
                // position. A position of -1 (no adapter position) is skipped.
                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        adapter.onCardInteraction()
                        grid.recenterFocusedPosterAfterLayout()
                        if (!usesLegacyFlow) {
                            val position = grid.getChildAdapterPosition(view)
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
                // Artwork loading is locked while the grid moves and allowed to settle once it
                // stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.scheduleArtworkSettle()
                } else {
                    adapter.lockArtwork()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Paging here is for the legacy path only, for downward scrolls outside previews;
                // the flow path leaves paging to LibraryFlowState.
                if (!usesLegacyFlow || dy <= 0 || previewMode != PreviewMode.NONE) return
                val glm = grid.layoutManager as? GridLayoutManager ?: return
                val lastVisible = glm.findLastVisibleItemPosition()
                // The next page is fetched when the last visible poster is within one row of the
                // end. For example, with 60 loaded and 6 columns, position 54 starts a load from
                // offset 60, unless all totalCount items are loaded already.
                if (!isPageLoading &&
                    loadedItems.size < totalCount &&
                    lastVisible >= loadedItems.size - GRID_SPAN
                ) {
                    loadPage(reset = false)
                }
            }
        })
    }

    private fun applyPageScrollOffset(offsetPx: Int) {
        // A scroll offset of 120 px moves every chrome view up by 120 px.
        val translationY = -offsetPx.toFloat()
        pageChromeViews.forEach { view ->
            view.translationY = translationY
        }
        // When the sort button sits in chipRow it already moves with the row, so translating it
        // again would move it twice.
        if (sortBtn.parent != chipRow) {
            sortBtn.translationY = translationY
        }
    }

    /**
     * Clears vertical focus overrides on attached posters and points every focusable chip down to
     * the poster at adapter position 0. Posters without an id get a generated one so they can be
     * named as a focus target.
     */
    private fun relinkLibraryGridVerticalFocus() {
        var firstChild: View? = null
        for (index in 0 until grid.childCount) {
            val child = grid.getChildAt(index)
            val position = grid.getChildAdapterPosition(child)
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
            if (position == 0) {
                firstChild = child
            }
            child.nextFocusDownId = View.NO_ID
            child.nextFocusUpId = View.NO_ID
        }
        // If poster 0 is not attached, the chips keep whatever down target they had.
        val firstBottomId = firstChild?.id ?: return
        for (index in 0 until chipRow.childCount) {
            val tab = chipRow.getChildAt(index).takeIf { it.isFocusable } ?: continue
            tab.nextFocusDownId = firstBottomId
        }
    }

    private fun initializeLibraryFlow() {
        // The flow path cannot run without a folder id; onCreate only picks this path when one
        // exists or a flow preview supplied the debug id.
        val libraryId = collectionParentId
            ?: throw IllegalArgumentException("Library folder ID is required.")
        val previewProvider = flowPreviewProvider()
        // Provider order: the debug preview provider, then the runtime's provider for this folder,
        // then an empty provider when the runtime has none.
        val snapshotProvider = previewProvider
            ?: runtime.currentLibraryItemsProvider(libraryId, collectionTitle)
            ?: EmptyLibraryItemsProvider
        // The flow runs in this activity's lifecycleScope. Every error maps to the same load-error
        // string, and the session-expired route is skipped while the activity is finishing or
        // destroyed.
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

    /**
     * Draws one flow state: title, count, backdrop, sort label, chip row, grid contents, status
     * views, first focus, preview scripts, overlay and route effect. Text views are only
     * reassigned when their text differs.
     */
    private fun renderLibraryState(state: LibraryFlowUiState) {
        if (titleView.text.toString() != state.folderTitle) {
            titleView.text = state.folderTitle
        }
        // A total of zero or less hides the count; otherwise it is formatted with the locale's
        // grouping, for example 1234 as "1,234" in an English locale.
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

        // Flow previews never show a backdrop.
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

        // The design sort pose draws a fixed toolbar; every other state builds chips from the
        // flow's capabilities.
        if (isDesignSortPose()) {
            renderDesignSortPoseToolbar()
        } else {
            renderProductionChips(state)
        }

        if (renderedFlowItemsSource != state.items) {
            renderedFlowItemsSource = state.items
            val cards = state.items.map { toLibraryCard(it) }
            renderedFlowCards = cards
            // The focused item id and pending chip id are captured before submission, because the
            // list swap can move or drop focus.
            val stableFocusedId = focusedLibraryItemId()
            val refocusPendingId = pendingLibraryFocusId
            // Focus work runs in the commit callback, after the adapter holds the new cards.
            adapter.submitList(cards) {
                relinkLibraryGridVerticalFocus()
                // An empty grid takes no focus: focused itself, it finds no way out on any key.
                grid.isFocusable = cards.isNotEmpty()
                // After a filter change the grid goes back to its origin and the clicked chip is
                // focused now and again on the next frame, in case layout moved focus in between.
                if (refocusPendingId != null) {
                    grid.resetToPageOrigin()
                    fun reFocusChip() {
                        chipRow.findViewById<View>(refocusPendingId)?.requestFocus()
                        pendingLibraryFocusId = null
                    }
                    reFocusChip()
                    grid.post { reFocusChip() }
                } else {
                    // Otherwise focus goes back to the same item by id, wherever it now sits, and
                    // the first poster is focused if that is still pending.
                    restoreLibraryItemFocus(stableFocusedId)
                    grid.recenterFocusedPosterAfterLayout()
                    if (awaitingInitialPosterFocus) {
                        focusFirstPosterWhenReady()
                    }
                }
            }
        } else {
            // With an unchanged list a pending chip focus is applied only once the adapter shows
            // the rendered cards.
            restorePendingFlowFocusIfReady()
        }
        // Only the design sort pose marks poster 2 as focused for display.
        adapter.setDesignFocusPosition(
            if (isDesignSortPose()) 2 else null,
        )

        // The skeleton is shown only while loading with no items, so loading further pages keeps
        // the grid visible.
        loading.visibility =
            if (state.phase == LibraryFlowPhase.Loading && state.items.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Both status views are hidden first, and the phase below shows at most one of them again.
        emptyContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE

        // The first loading state with an empty grid puts focus on the selected filter chip, since
        // there is no poster to focus yet.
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

            // A blank field error falls back to the generic message. Each Error state posts focus
            // to the retry button.
            LibraryFlowPhase.Error -> {
                errorContainer.visibility = View.VISIBLE
                errorMsg.text = state.fieldError?.ifBlank { null }
                    ?: getString(R.string.libcat_load_error)
                errorRetry.post { errorRetry.requestFocus() }
            }

            else -> Unit
        }
        // The first Loaded state with items focuses poster 0 once. The unwatched preview skips
        // this because it focuses its chip instead.
        if (state.phase == LibraryFlowPhase.Loaded &&
            state.items.isNotEmpty() &&
            !didRequestInitialPosterFocus &&
            previewMode != PreviewMode.FLOW_UNWATCHED
        ) {
            didRequestInitialPosterFocus = true
            requestInitialPosterFocus()
        }

        // Preview scripts, overlay and route run last, after the grid and chips match the state
        // they read.
        applyFlowPreviewStateIfNeeded(state)
        renderOverlay(state)
        dispatchLibraryRoute(state.routeEffect)
    }

    private fun restorePendingFlowFocusIfReady() {
        // Nothing happens without a pending chip or while the adapter still shows an older list.
        val pendingId = pendingLibraryFocusId ?: return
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
        if (signature == renderedChipSignature) return
        renderedChipSignature = signature
        // Removing all views also detaches the sort button, which addProductionSortTrigger adds
        // back at the end.
        chipRow.removeAllViews()

        // One chip per filter the flow offers. A click records the chip for refocus and applies
        // the filter in a coroutine.
        for (filter in state.capabilities.filters) {
            addProductionChip(
                selectedFilterChipId(filter),
                LibraryCategoryCopy.filterLabel(this, filter),
                filter == state.selectedFilter,
            ) {
                pendingLibraryFocusId = it.id
                lifecycleScope.launch { applyContentFilter(this@LibraryCategoryActivity, filter) }
            }
        }

        // Facet chips show the selected facet's title, or the facet name when none is selected,
        // and count as selected only while a facet is chosen.
        for (kind in state.capabilities.facetKinds) {
            val selected = state.selectedFacets[kind]
            val chipId = when (kind) {
                LibraryFacetKind.Genre -> R.id.libcat_facet_genre
                LibraryFacetKind.Studio -> R.id.libcat_facet_studio
            }
            val label = selected?.title ?: LibraryCategoryCopy.facetLabel(this, kind)
            addProductionChip(chipId, label, selected != null) {
                // The facet chip remembers itself for focus restore before its overlay is opened.
                overlayFocusRestore = it
                lifecycleScope.launch { openFacetOverlayAfterLoading(this@LibraryCategoryActivity, kind) }
            }
        }

        // The sort trigger is always the last chip, and focus links are wired only after all chips
        // exist.
        addProductionSortTrigger(state)
        wireProductionChipRowFocus()
        // A pending chip focus is tried once after the rebuilt row lays out and is then cleared,
        // whether or not the chip was found.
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
        // The accessibility description is built from the label, as for the other controls.
        sortBtn.contentDescription = "library.control." + sortBtn.text
        chipRow.addView(sortBtn)
    }

    // Links the visible chips left/right to each other, down to the grid and up to home. The sort
    // button is linked too while an open overlay leaves it unfocusable, as it is again once closed.
    private fun wireProductionChipRowFocus() {
        // Only visible children are linked. The ends point to themselves, so with [All, Unwatched,
        // Sort] left from All stays on All and right from Sort stays on Sort. Down targets the
        // grid and up the home tab.
        val chips = (0 until chipRow.childCount)
            .map { chipRow.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE }
        chips.forEachIndexed { index, chip ->
            chip.nextFocusLeftId = chips.getOrNull(index - 1)?.id ?: chip.id
            chip.nextFocusRightId = chips.getOrNull(index + 1)?.id ?: chip.id
            chip.nextFocusDownId = R.id.libcat_grid
            chip.nextFocusUpId = R.id.libcat_nav_home
        }
    }

    /**
     * Only the FLOW_SORT_OPEN preview uses the fixed design layout.
     */
    private fun isDesignSortPose(): Boolean =
        previewMode == PreviewMode.FLOW_SORT_OPEN

    private fun renderDesignSortPoseToolbar() {
        // The sort label is refreshed on every call, but the row itself is built only the first
        // time.
        sortBtn.text = getString(R.string.libcat_design_sort_label)
        sortBtn.contentDescription = "library.control." + sortBtn.text
        if (renderedDesignPoseToolbar) return
        renderedDesignPoseToolbar = true
        // Forgetting the production signature makes the next production render rebuild its chips.
        renderedChipSignature = null
        chipRow.removeAllViews()

        // A fixed row in the same order as the production chips: three filters, the sort trigger
        // and two facets. The clicks do nothing, and the All chip is drawn as focused.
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
        // Reassigning the same layout params object makes the view pick up the new width.
        chip.layoutParams.width = resources.getDimensionPixelSize(widthRes)
        chip.layoutParams = chip.layoutParams
        val padH = resources.getDimensionPixelSize(R.dimen.libcat_chip_padding_h)
        chip.setPadding(padH, 0, padH, 0)
        // The chip text size is stored in px and converted to sp, for example 36 px at scale 2
        // gives 18 sp.
        chip.textSize = resources.getDimension(R.dimen.libcat_chip_text_size) / resources.displayMetrics.scaledDensity
        // The visually focused chip gets the focus background, focus colour and a slight scale-up
        // without actually taking focus.
        if (visualFocus) {
            chip.background = ContextCompat.getDrawable(this, R.drawable.libcat_chip_design_focus_background)
            chip.setTextColor(ContextCompat.getColor(this, R.color.focus_fg))
            chip.scaleX = DESIGN_POSE_CHIP_FOCUS_SCALE
            chip.scaleY = DESIGN_POSE_CHIP_FOCUS_SCALE
        }
    }

    private fun configureDesignPoseSortTrigger() {
        // Fixed design width, with an up chevron in place of the production down chevron to show
        // the menu as open.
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
        // Inflated from the chip layout and added to chipRow; the created chip is returned so
        // callers can style it further.
        val chip = LayoutInflater.from(this).inflate(R.layout.item_libcat_chip, chipRow, false) as TextView
        chip.id = chipId
        chip.text = label
        chip.isSelected = selected
        chip.contentDescription = "library.control.$label"
        // Only the two facet chips get a trailing chevron, showing that they open a menu.
        if (chipId == R.id.libcat_facet_genre || chipId == R.id.libcat_facet_studio) {
            chip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lib_chevron_down, 0)
            chip.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.libcat_sort_icon_gap)
        }
        chip.setOnClickListener { onClick(chip) }
        chipRow.addView(chip)
        return chip
    }

    private fun focusedLibraryItemId(): String? {
        // Returns null when the grid or adapter is not ready or focus is outside the grid. A
        // holder without a binding position gives -1, which getOrNull also turns into null.
        if (!::grid.isInitialized || !::adapter.isInitialized) return null
        val focused = grid.findFocus() ?: return null
        val holder = grid.findContainingViewHolder(focused) ?: return null
        val pos = holder.bindingAdapterPosition
        return adapter.currentList.getOrNull(pos)?.id
    }

    private fun restoreLibraryItemFocus(itemId: String?) {
        // Focus is restored only if the item is still in the list and its poster is attached;
        // otherwise focus stays where it is.
        if (itemId.isNullOrBlank() || !::grid.isInitialized || !::adapter.isInitialized) return
        val index = adapter.currentList.indexOfFirst { item -> item.id == itemId }
        if (index < 0) return
        grid.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
    }

    private fun requestInitialPosterFocus() {
        // Starts a fresh round of retries for focusing poster 0.
        awaitingInitialPosterFocus = true
        initialPosterFocusAttempts = 0
        focusFirstPosterWhenReady()
    }

    private fun focusFirstPosterWhenReady() {
        if (!awaitingInitialPosterFocus || usesLegacyFlow) return
        // Prefers the holder at position 0 and falls back to the first attached child.
        val poster = grid.findViewHolderForAdapterPosition(0)?.itemView ?: grid.getChildAt(0)
        if (poster != null) {
            awaitingInitialPosterFocus = false
            poster.requestFocus()
            return
        }
        // Retry a limited number of times while the grid lays out its first poster.
        if (initialPosterFocusAttempts < MAX_INITIAL_FOCUS_ATTEMPTS) {
            initialPosterFocusAttempts += 1
            grid.postDelayed({ focusFirstPosterWhenReady() }, INITIAL_FOCUS_RETRY_DELAY_MS)
        }
    }

    private fun applyFlowPreviewStateIfNeeded(ui: LibraryFlowUiState) {
        // Runs once per flow preview, on its first Loaded state.
        if (!previewMode.isFlowPreview() || didApplyFlowPreviewState) return
        if (ui.phase != LibraryFlowPhase.Loaded) return
        didApplyFlowPreviewState = true
        when (previewMode) {
            PreviewMode.FLOW_UNWATCHED -> {
                // The unwatched preview selects the filter and keeps its chip focused, both
                // through pending focus and a posted request.
                pendingLibraryFocusId = R.id.libcat_chip_unplayed
                lifecycleScope.launch {
                    libraryFlow.selectFilter(LibraryContentFilter.Unwatched)
                    chipRow.post {
                        chipRow.findViewById<View>(R.id.libcat_chip_unplayed)?.requestFocus()
                    }
                }
            }
            PreviewMode.FLOW_SORT_OPEN -> {
                overlayFocusRestore = sortBtn
                libraryFlow.openSortOverlay()
            }
            // The genre preview loads filter groups before opening the overlay, so options exist
            // when it is drawn.
            PreviewMode.FLOW_GENRE_OPEN -> {
                lifecycleScope.launch {
                    overlayFocusRestore = chipRow.findViewById<View>(R.id.libcat_facet_genre)
                    libraryFlow.loadFilterGroups()
                    libraryFlow.openFacetOverlay(LibraryFacetKind.Genre)
                }
            }
            else -> Unit
        }
    }

    private fun flowPreviewProvider(): LibraryItemsProvider? {
        if (!previewMode.isFlowPreview()) {
            return null
        }
        // The debug fixtures are looked up by reflection instead of being referenced directly.
        return runCatching {
            // A Kotlin object keeps its instance in the static INSTANCE field, so a null receiver
            // reads it. The preview mode name selects the fixture provider.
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
        // Unchanged overlays are not rebuilt, so focus inside an open panel survives unrelated
        // state emissions.
        if (overlay == renderedOverlay) return
        renderedOverlay = overlay
        // Closing hides the panel, gives focus back to the page and posts focus to the control
        // that opened the overlay.
        if (overlay == null) {
            overlayOptions.clearFocus()
            overlayContainer.visibility = View.GONE
            setBaseLibraryFocusEnabled(true)
            overlayFocusRestore?.let { restore ->
                overlayFocusRestore = null
                restore.post { restore.requestFocus() }
            }
            return
        }

        // Opening blocks focus on the page beneath, places the panel under the chip row and clears
        // any previous options.
        setBaseLibraryFocusEnabled(false)
        overlayContainer.visibility = View.VISIBLE
        positionOverlayPanel()
        (overlayContainer as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        overlayPanel.isFocusable = false
        overlayTitle.visibility = View.VISIBLE
        overlaySubtitle.visibility = View.VISIBLE
        overlayDivider.visibility = View.VISIBLE
        overlayOptions.removeAllViews()

        var selectedView: TextView? = null
        // The design sort pose shows compact fixed options with no header; the first is marked
        // selected and takes the sort option id.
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

                // The direction section always lists every direction. The current one is marked
                // and is the view that takes focus.
                val directionSection = addOverlaySection(getString(R.string.libcat_overlay_sort_direction))
                LibrarySortDirection.entries.forEach { direction ->
                    val view = addOverlayOption(
                        parent = directionSection,
                        label = LibraryCategoryCopy.sortDirectionLabel(this, direction),
                        selected = direction == state.sortDirection,
                    ) {
                        lifecycleScope.launch { applySortDirection(this@LibraryCategoryActivity, direction) }
                    }
                    if (direction == state.sortDirection) {
                        selectedView = view
                    }
                }

                // Sort options come from the flow's capabilities. The current option is marked and
                // gets a fixed id but does not take focus; the direction does.
                val marker = addOverlaySection(getString(R.string.libcat_overlay_sort_by))
                state.capabilities.sorts.forEach { option ->
                    val view = addOverlayOption(
                        parent = marker,
                        label = LibraryCategoryCopy.sortOptionLabel(this, option),
                        selected = option == state.sort,
                    ) {
                        lifecycleScope.launch { applySort(this@LibraryCategoryActivity, option) }
                    }
                    if (option == state.sort) {
                        view.id = R.id.libcat_dropdown_sort_recent
                    }
                }
            }

            is LibraryOverlay.Facet -> {
                val kind = overlay.kind
                // The header subtitle shows the selected facet's title, or the clear label when
                // none is selected.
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

                // Options come from the filter group of the same kind; a missing group gives no
                // options.
                val options = state.filterGroups.firstOrNull { it.kind == kind }?.options.orEmpty()
                // A status line replaces the options while groups load or when none exist, as long
                // as nothing is selected. A selected facet always keeps the clear option, so it
                // can be removed.
                if (state.isLoadingFilterGroups && options.isEmpty() && selected == null) {
                    addOverlayStatus(getString(R.string.libcat_overlay_loading, LibraryCategoryCopy.facetLabel(this, kind)))
                } else if (options.isEmpty() && selected == null) {
                    addOverlayStatus(getString(R.string.libcat_overlay_empty, LibraryCategoryCopy.facetLabel(this, kind)))
                } else {
                    // The clear option comes first and is selected and focused when no facet is
                    // chosen.
                    val scope = addOverlaySection(getString(R.string.libcat_overlay_scope))
                    val clear = addOverlayOption(
                        parent = scope,
                        label = LibraryCategoryCopy.facetClearLabel(this, kind),
                        selected = selected == null,
                    ) {
                        lifecycleScope.launch { clearFacet(this@LibraryCategoryActivity, kind) }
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
                                lifecycleScope.launch { applyFacetSelection(this@LibraryCategoryActivity, option) }
                            }
                            // The chosen facet is matched by equality and takes focus.
                            if (selected == option) {
                                selectedView = view
                            }
                        }
                    }
                }
            }
        }

        // Status-only panels have no option to focus, so a close action is added to give focus
        // somewhere inside the overlay.
        if (selectedView == null) {
            selectedView = addOverlayDismissAction()
        }

        // Focus is requested after the options have been laid out.
        overlayOptions.post { selectedView?.requestFocus() }
    }

    /**
     * Sets the panel's top margin from the chip row's position in the window, so the panel opens
     * just below the row.
     */
    private fun positionOverlayPanel() {
        val params = overlayPanel.layoutParams as? FrameLayout.LayoutParams ?: return
        val gap = resources.getDimensionPixelSize(R.dimen.libcat_grid_chip_gap)
        val rowTop = if (chipRow.height > 0) {
            val rowLocation = IntArray(2)
            val overlayLocation = IntArray(2)
            chipRow.getLocationInWindow(rowLocation)
            overlayContainer.getLocationInWindow(overlayLocation)
            // For example, row at y 180, overlay container at y 0, row height 56 and gap 24 give a
            // margin of 260. Before the row is measured, the grid top dimension is used.
            rowLocation[1] - overlayLocation[1] + chipRow.height + gap
        } else {
            resources.getDimensionPixelSize(R.dimen.libcat_grid_top)
        }
        // Layout params are only reassigned on a change, so the call from the chip row's layout
        // listener does not request layout on every pass.
        if (params.topMargin != rowTop) {
            params.topMargin = rowTop
            overlayPanel.layoutParams = params
        }
    }

    /**
     * Sizes the panel for the overlay kind, applies header padding and shows icon, title, subtitle
     * and divider.
     */
    private fun configureOverlayHeader(widthRes: Int, iconRes: Int, title: String, subtitle: String) {
        val width = resources.getDimensionPixelSize(widthRes)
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

    /**
     * The design pose panel has uniform padding and no header views.
     */
    private fun configureDesignSortPoseOverlay() {
        val width = resources.getDimensionPixelSize(R.dimen.libcat_overlay_width)
        if (overlayPanel.layoutParams.width != width) {
            overlayPanel.layoutParams = overlayPanel.layoutParams.apply { this.width = width }
        }
        val padding = resources.getDimensionPixelSize(R.dimen.libcat_overlay_padding)
        overlayPanel.setPadding(padding, padding, padding, padding)
        overlayIcon.visibility = View.GONE
        overlayTitle.visibility = View.GONE
        overlaySubtitle.visibility = View.GONE
        overlayDivider.visibility = View.GONE
    }

    /**
     * One wrapping row that holds the design pose options, with child clipping off, presumably so
     * focused options can draw past its bounds.
     */
    private fun addDesignSortPoseOptions(): ChipFlowLayout {
        val row = ChipFlowLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            clipChildren = false
            clipToPadding = false
        }
        overlayOptions.addView(row)
        return row
    }

    /**
     * A separate row, spaced from the content above, whose single option asks the flow to close
     * the overlay.
     */
    private fun addOverlayDismissAction(): TextView {
        val row = ChipFlowLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.libcat_overlay_empty_close_gap)
            }
            horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            clipChildren = false
            clipToPadding = false
        }
        overlayOptions.addView(row)
        return addOverlayOption(row, getString(R.string.libcat_overlay_close), selected = false) {
            closeOverlayAndRestoreFocus()
        }
    }

    /**
     * Adds an indented heading and returns the wrapping row under it, where callers put that
     * section's options.
     */
    private fun addOverlaySection(title: String): ChipFlowLayout {
        val heading = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(
                resources.getDimensionPixelSize(R.dimen.libcat_overlay_section_title_gap),
                0,
                0,
                0
            )
            typeface = ResourcesCompat.getFont(this@LibraryCategoryActivity, R.font.inter_medium)
            setTextColor(ContextCompat.getColor(this@LibraryCategoryActivity, R.color.fg_3))
            textSize = resources.getDimension(R.dimen.libcat_overlay_section_title_size) /
                resources.displayMetrics.scaledDensity
            includeFontPadding = false
            text = title
        }
        val row = ChipFlowLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = resources.getDimensionPixelSize(R.dimen.libcat_overlay_section_after_gap)
            }
            horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            clipChildren = false
            clipToPadding = false
        }
        overlayOptions.addView(heading)
        overlayOptions.addView(row)
        return row
    }

    /**
     * A plain status line in the chip text size, used for the loading and empty facet messages.
     */
    private fun addOverlayStatus(message: String) {
        overlayOptions.addView(
            TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = resources.getDimensionPixelSize(R.dimen.libcat_overlay_section_after_gap)
                }
                typeface = ResourcesCompat.getFont(this@LibraryCategoryActivity, R.font.inter_medium)
                setTextColor(ContextCompat.getColor(this@LibraryCategoryActivity, R.color.fg_2))
                textSize = resources.getDimension(R.dimen.libcat_chip_text_size) /
                    resources.displayMetrics.scaledDensity
                includeFontPadding = false
                text = message
            }
        )
    }

    private fun addOverlayOption(
        parent: ChipFlowLayout,
        label: String,
        selected: Boolean,
        compact: Boolean = false,
        onClick: () -> Unit
    ): TextView {
        // Compact options use the design menu height, padding and text size; regular options match
        // chip sizing.
        val heightRes = if (compact) R.dimen.libcat_design_menu_height else R.dimen.libcat_chip_height
        val paddingRes = if (compact) R.dimen.libcat_design_menu_padding_h else R.dimen.libcat_sort_padding_h
        val textSizeRes = if (compact) R.dimen.libcat_design_menu_text_size else R.dimen.libcat_sort_text_size
        return TextView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                resources.getDimensionPixelSize(heightRes)
            )
            minHeight = resources.getDimensionPixelSize(heightRes)
            setPadding(
                resources.getDimensionPixelSize(paddingRes),
                0,
                resources.getDimensionPixelSize(paddingRes),
                0
            )
            gravity = Gravity.CENTER_VERTICAL
            text = label
            textSize = resources.getDimension(textSizeRes) / resources.displayMetrics.scaledDensity
            typeface = ResourcesCompat.getFont(this@LibraryCategoryActivity, R.font.inter_medium)
            setTextColor(ContextCompat.getColorStateList(this@LibraryCategoryActivity, R.color.libcat_chip_text_color))
            background = ContextCompat.getDrawable(this@LibraryCategoryActivity, R.drawable.libcat_chip_background)
            isSelected = selected
            isFocusable = true
            // Options take focus from the D-pad but not from touch.
            isFocusableInTouchMode = false
            contentDescription = "library.overlay.$label"
            setOnClickListener { onClick() }
            // The check mark follows the option's focus, so its tint changes when focus arrives or
            // leaves.
            setOnFocusChangeListener { _, focused ->
                updateOverlayOptionCheck(this, selected, focused)
            }
            updateOverlayOptionCheck(this, selected, hasFocus())
            parent.addView(this)
        }
    }

    private fun updateOverlayOptionCheck(view: TextView, selected: Boolean, focused: Boolean) {
        // Only selected options show a check, tinted with the focus colour while focused. mutate
        // keeps the tint from reaching other users of the same drawable.
        val checkDrawable = if (selected) {
            ContextCompat.getDrawable(this, R.drawable.ic_check)?.mutate()?.also { drawable ->
                DrawableCompat.setTint(
                    drawable,
                    ContextCompat.getColor(
                        this,
                        if (focused) R.color.focus_fg else R.color.fg_1
                    )
                )
            }
        } else null
        view.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, null, null)
        // Without a check there is no icon gap, so labels stay centred in their padding.
        view.compoundDrawablePadding = if (checkDrawable == null) {
            0
        } else {
            resources.getDimensionPixelSize(R.dimen.libcat_sort_icon_gap)
        }
    }

    private fun closeOverlayAndRestoreFocus() {
        // Only asks the flow to close an open overlay. Focus is restored in renderOverlay once a
        // state without an overlay arrives.
        if (!usesLegacyFlow) {
            if (libraryFlow.uiState.value.overlay != null) {
                libraryFlow.closeOverlay()
            }
        }
    }

    /**
     * Blocking descendants stops chips and posters from taking focus, and the nav tabs, avatar and
     * sort button are disabled as well, so D-pad focus stays in the overlay.
     */
    private fun setBaseLibraryFocusEnabled(enabled: Boolean) {
        val focus = if (enabled) {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        chipRow.descendantFocusability = focus
        grid.descendantFocusability = focus
        listOf(navHome, navSearch, navMine, avatarView, sortBtn).forEach {
            it.isEnabled = enabled
            it.isFocusable = enabled
        }
    }

    private fun renderLibraryAtmosphere(artwork: ArtworkResource?) {
        // Artwork with a blank URL counts as none. The same target as before returns at once.
        val target = artwork?.takeIf { it.url.isNotBlank() }
        if (renderedAtmosphereArtwork == target) return
        renderedAtmosphereArtwork = target
        // With no artwork, pending loads are disposed, images cleared and the plain ambient
        // background shown instead.
        if (target == null) {
            CoilUtils.dispose(atmosphereBroad)
            CoilUtils.dispose(atmosphereDetail)
            atmosphereBroad.setImageDrawable(null)
            atmosphereDetail.setImageDrawable(null)
            atmosphereContainer.visibility = View.GONE
            ambientBackground.visibility = View.VISIBLE
            return
        }
        ambientBackground.visibility = View.GONE
        atmosphereContainer.visibility = View.VISIBLE
        atmosphereBase.setArtworkMode(true)
        atmosphereTint.setArtworkMode(true)
        // The detail layer stays hidden until the broad image loads, and the broad view is reset
        // to full opacity, normal scale and no colour filter.
        atmosphereDetail.visibility = View.GONE
        atmosphereBroad.apply {
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
            colorFilter = null
        }
        atmosphereDetail.setImageDrawable(null)
        atmosphereBroad.loadBakedAtmosphere(target.url, AtmosphereScenes.library, 350) {
            placeholder(android.R.color.transparent)
            error(android.R.color.transparent)
            // On success the detail layer is shown only if this target is still current; the
            // shared artwork listener is called either way.
            listener(
                onSuccess = { request, result ->
                    // Ignore results for artwork that has since been replaced.
                    if (renderedAtmosphereArtwork == target) {
                        atmosphereDetail.visibility = View.VISIBLE
                    }
                    AtmosphereArtworkListener(this@LibraryCategoryActivity, target).onSuccess(request, result)
                }
            )
        }
    }

    // ---------------- 路由分发 ----------------

    private fun dispatchLibraryRoute(route: LibraryRouteEffect?) {
        // Movie effects resolve with the item id and series effects with the series id as both
        // ids, each with an empty title.
        val target: RootDestination? = when (route) {
            is LibraryRouteEffect.OpenMovieDetail ->
                ContentDetailRouter.resolve("Movie", route.itemId, null, "")
            is LibraryRouteEffect.OpenSeriesDetail ->
                ContentDetailRouter.resolve("Series", route.seriesId, route.seriesId, "")
            is LibraryRouteEffect.OpenCollection -> {
                // A collection opens a new screen of this same activity for that folder, listing
                // its items, and returns after consuming the effect.
                startActivity(createIntent(this, route.folderId, route.folderTitle, false, true))
                libraryFlow.consumeRouteEffect()
                return
            }
            null -> null
        }
        // Each non-null effect is consumed before navigating; a null route does nothing.
        if (route != null) {
            libraryFlow.consumeRouteEffect()
        }
        // A destination without an intent is ignored.
        if (target != null) {
            AndroidRootNavigator.detailIntent(this, target)?.let(::startActivity)
        }
    }

    /**
     * Flow items become cards; the subtitle is empty when there is no year, episode count or genre
     * to show.
     */
    private fun toLibraryCard(item: LibraryItem): LibraryCategoryCard = LibraryCategoryCard(
        id = item.id,
        title = item.title,
        subtitle = VisInkPortraitCardPresentation.libraryLeadingMeta(
            year = item.year,
            episodeCountLabel = item.episodeCount?.let { getString(R.string.library_episode_count, it) },
            genres = item.genres,
        ).orEmpty(),
        badge = item.qualityBadge.orEmpty(),
        kind = item.kind,
        seriesId = item.seriesId,
        communityRating = item.communityRating,
        artwork = item.posterArtwork,
        artworkFallbackKey = item.artworkFallbackKey,
    )

    /**
     * Legacy content cards become grid cards. The title falls back from the item name to the card
     * title, genres fall back to the primary genre, the subtitle falls back to the card's own, and
     * a blank series id becomes null.
     */
    private fun toCompatibilityLibraryCard(card: ContentCard): LibraryCategoryCard = LibraryCategoryCard(
        id = card.id,
        title = card.itemName.ifBlank { card.title },
        subtitle = VisInkPortraitCardPresentation.libraryLeadingMeta(
            year = card.productionYear?.toString(),
            episodeCountLabel = card.episodeCount?.let { getString(R.string.library_episode_count, it) },
            genres = card.genres.ifEmpty { listOfNotNull(card.primaryGenre.takeIf { it.isNotBlank() }) },
        ) ?: card.subtitle,
        badge = card.qualityBadge.orEmpty(),
        kind = toLibraryMediaKind(card.type),
        seriesId = card.seriesId.takeIf { it.isNotBlank() },
        communityRating = card.communityRating,
        artwork = card.primaryArtwork,
        artworkFallbackKey = card.artworkFallbackKey,
    )

    /**
     * Turns a card kind back into the type string ContentDetailRouter resolves; Collection maps to
     * "BoxSet" and Unknown to an empty string.
     */
    private fun toContentType(kind: LibraryMediaKind): String = when (kind) {
        LibraryMediaKind.Movie -> "Movie"
        LibraryMediaKind.Series -> "Series"
        LibraryMediaKind.Episode -> "Episode"
        LibraryMediaKind.Collection -> "BoxSet"
        LibraryMediaKind.Person -> "Person"
        LibraryMediaKind.Unknown -> ""
    }

    /**
     * Case-insensitive; both "BoxSet" and "Folder" count as collections, and any other value is
     * Unknown.
     */
    private fun toLibraryMediaKind(value: String): LibraryMediaKind = when {
        value.equals("Movie", ignoreCase = true) -> LibraryMediaKind.Movie
        value.equals("Series", ignoreCase = true) -> LibraryMediaKind.Series
        value.equals("Episode", ignoreCase = true) -> LibraryMediaKind.Episode
        value.equals("BoxSet", ignoreCase = true) || value.equals("Folder", ignoreCase = true) -> LibraryMediaKind.Collection
        value.equals("Person", ignoreCase = true) -> LibraryMediaKind.Person
        else -> LibraryMediaKind.Unknown
    }

    // ---------------- 数据加载 ----------------

    private fun loadPage(reset: Boolean) {
        // A load already running drops the call, so the flag must be cleared on every exit from
        // the coroutine.
        if (isPageLoading) return
        isPageLoading = true
        // A reset scrolls to the origin, clears cards and count, and shows the skeleton before
        // fetching from offset 0.
        if (reset) {
            grid.resetToPageOrigin()
            loadedOffset = 0; loadedItems.clear(); adapter.submitList(emptyList()); countView.text = ""
            loading.visibility = View.VISIBLE; emptyContainer.visibility = View.GONE; errorContainer.visibility = View.GONE
        }
        // The offset is captured before launching, so the page appends where it was requested.
        val start = loadedOffset
        lifecycleScope.launch {
            // A blank folder id or a failed fetch both give a null page.
            val page = runCatching {
                val parentId = collectionParentId
                if (parentId.isNullOrBlank()) {
                    null
                } else {
                    LibraryCategoryAcceptanceOverrides.fetch(parentId, start, PAGE_SIZE, settings, null)
                }
            }.getOrNull()
            loading.visibility = View.GONE
            // A null page keeps the cards already loaded; with none loaded it shows the empty
            // state.
            if (page == null) { isPageLoading = false; if (loadedItems.isEmpty()) { countView.text = ""; showEmpty() }; return@launch }
            totalCount = page.totalRecordCount
            loadedItems += page.items.map { card -> toCompatibilityLibraryCard(card) }
            // For example, start 60 and a page of 60 items leave the offset at 120.
            loadedOffset = start + page.items.size
            // The adapter receives a copy, vertical focus links are rebuilt after it commits, and
            // the count shows the server total.
            adapter.submitList(loadedItems.toList()) { relinkLibraryGridVerticalFocus() }; countView.text = getString(R.string.library_count_items, String.format(Locale.getDefault(), "%,d", totalCount))
            // A page that leaves the list empty shows the empty state; otherwise both status views
            // are hidden.
            if (loadedItems.isEmpty()) showEmpty() else { emptyContainer.visibility = View.GONE; errorContainer.visibility = View.GONE }
            isPageLoading = false
        }
    }

    private fun showEmpty() {
        // Empty legacy state: focus goes to the chip of the active filter, Unplayed or otherwise
        // All, and falls back to the All chip.
        grid.resetToPageOrigin()
        emptyMsg.setText(R.string.libcat_empty_media)
        emptyContainer.visibility = View.VISIBLE; errorContainer.visibility = View.GONE
        val focusId = when (settings.filter) {
            LibraryFilter.Unplayed -> R.id.libcat_chip_unplayed
            else -> R.id.libcat_chip_all
        }; chipRow.post { (chipRow.findViewById<View>(focusId) ?: chipRow.findViewById<View>(R.id.libcat_chip_all)).requestFocus() }
    }

    private fun toast(@StringRes res: Int) {
        // The shown toast's resource id is also recorded in the acceptance overrides before
        // display.
        LibraryCategoryAcceptanceOverrides.setLastToastResId(res)
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    }

    /**
     * A chip label with an optional real filter; a null filter only shows a toast, and ghost chips
     * get the plus style.
     */
    private data class ChipDef(val label: String, val filter: LibraryFilter?, val ghost: Boolean = false, val rid: Int)

    /**
     * Fills the legacy grid with preview cards and then applies the chip or focus pose for the
     * current preview mode.
     */
    private fun applyPreviewState() {
        val items = previewItems()
        totalCount = items.size
        loadedItems.clear()
        loadedItems.addAll(items)
        adapter.submitList(items.toList()) {
            relinkLibraryGridVerticalFocus()
        }
        countView.text = getString(R.string.library_count_items, String.format(Locale.getDefault(), "%,d", 742))

        when (previewMode) {
            PreviewMode.CHIP_UNPLAYED -> {
                settings = settings.copy(filter = LibraryFilter.Unplayed)
                renderChips()
            }
            PreviewMode.CHIP_FOCUSED -> {
                rootView.post { chipViews.firstOrNull()?.requestFocus() }
            }
            PreviewMode.CARD_FOCUSED -> {
                // The card preview focuses poster 2 once the grid has laid out.
                rootView.post { grid.findViewHolderForAdapterPosition(2)?.itemView?.requestFocus() }
            }
            else -> Unit
        }
    }

    private fun previewItems(): List<LibraryCategoryCard> {
        error("Library acceptance content is debug-only.")
    }

    private fun applyDebugPreviewBrandAssets() {}

    // Spreads the gap evenly across columns and adds top spacing from the second row on.
    private class GridSpacingDecoration(
        private val span: Int,
        private val gap: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            if (pos < 0) return
            // Offsets split the gap so every column loses the same width. With span 6 and gap 24,
            // column 0 gets left 0 and right 20, column 1 left 4 and right 16, and column 5 left
            // 20 and right 0.
            val col = pos % span
            outRect.left = gap * col / span
            outRect.right = gap - gap * (col + 1) / span
            // Every row after the first gets the gap above it.
            if (pos >= span) {
                outRect.top = gap
            }
        }
    }

    /**
     * Preview poses. FLOW_ entries run the flow path with fixture content; the others are legacy
     * poses.
     */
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
         * True exactly for the eight FLOW_ entries.
         */
        fun isFlowPreview(): Boolean =
            this == FLOW_INITIAL ||
                this == FLOW_UNWATCHED ||
                this == FLOW_SORT_OPEN ||
                this == FLOW_GENRE_OPEN ||
                this == FLOW_PAGED ||
                this == FLOW_LOADING ||
                this == FLOW_EMPTY ||
                this == FLOW_ERROR

        companion object {
            /**
             * The first true flag wins in this order, so an intent with both the error and empty
             * flags gives FLOW_ERROR. No flag gives NONE.
             */
            fun fromIntent(intent: Intent): PreviewMode {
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

    /**
     * Extra keys that onCreate reads; createIntent writes the same strings.
     */
    companion object {
        const val EXTRA_PARENT_ID = "libcat_parent_id"
        const val EXTRA_TITLE = "libcat_title"
        const val EXTRA_CONTAINS_COLLECTIONS = "libcat_contains_collections"
        const val EXTRA_LISTS_COLLECTION_ITEMS = "libcat_lists_collection_items"
        /**
         * A legacy page holds 60 items, which is ten rows of six.
         */
        private const val PAGE_SIZE = 60
        private const val PAGE_PREFETCH_THRESHOLD = 12
        /**
         * Column count shared by the layout manager, the spacing decoration and the legacy
         * prefetch check.
         */
        private const val GRID_SPAN = 6
        private const val MAX_INITIAL_FOCUS_ATTEMPTS = 12
        private const val INITIAL_FOCUS_RETRY_DELAY_MS = 32L
        private val DESIGN_POSE_SORT_OPTIONS = listOf(
            "最近添加", "上映日期", "年份", "名称", "IMDb 评分", "观看次数", "随机"
        )
        private const val DESIGN_POSE_CHIP_FOCUS_SCALE = 1.05f
        private const val DESIGN_POSE_POSTER_INDEX = 2
        /**
         * Builds the launch intent. Both flags default to false, and a null parent id leads to the
         * legacy path.
         */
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
}
