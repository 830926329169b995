/*
 * MainActivity runs the Home screen or, when started with the settings-mode extra, a settings page
 * inside the same activity class. In Home mode onCreate checks the session, binds the views, wires
 * the top navigation, shelf rows and hero, then runs collectUiState while STARTED, and render
 * turns each MainUiState into view changes, diffing rows, hero image, indicators and atmosphere
 * against remembered values first. Focus changes and key presses feed HomePresentationController,
 * and a repeating tick asks it whether to advance the carousel, hide the chrome or keep the screen
 * on. Card focus between rows is moved by hand, with posted retries while rows lay out. Settings
 * mode uses SettingsScreenController and returns the picked primary page as an activity result.
 */
package com.quanebex.visink

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.quanebex.visink.core.home.HOME_CAROUSEL_INTERVAL_MS
import com.quanebex.visink.core.home.HomeAppearancePreferences
import com.quanebex.visink.core.home.HomeContentItem
import com.quanebex.visink.core.home.HomeFocusArea
import com.quanebex.visink.core.home.HomeFocusTarget
import com.quanebex.visink.core.home.HomeHeroCopy
import com.quanebex.visink.core.home.HomeImmersiveChromeState
import com.quanebex.visink.core.home.HomePresentationContext
import com.quanebex.visink.core.home.HomePresentationController
import com.quanebex.visink.core.home.HomePrimaryDestination
import com.quanebex.visink.core.home.HomeRouteRequest
import com.quanebex.visink.core.home.HomeTitlePresentationPolicy
import com.quanebex.visink.core.home.HomeUiState
import com.quanebex.visink.core.home.HomeVisualState
import com.quanebex.visink.core.navigation.PrimaryPage
import com.quanebex.visink.core.navigation.PrimaryTopItem
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.quality.ContentLaunchMode
import com.quanebex.visink.core.quality.ProductionContentPolicy
import com.quanebex.visink.core.settings.AppAppearancePreferences
import com.quanebex.visink.ui.HomeAcceptanceOverrides
import com.quanebex.visink.ui.HomeAtmosphereBaseView
import com.quanebex.visink.ui.HomeAtmosphereTintView
import com.quanebex.visink.ui.HomeAtmospherePolicy
import com.quanebex.visink.ui.HomeCardType
import com.quanebex.visink.ui.HomeRow
import com.quanebex.visink.ui.HomeRowKind
import com.quanebex.visink.ui.HomeRowsAdapter
import com.quanebex.visink.ui.HomeShelfItem
import com.quanebex.visink.ui.HomeSkeletonView
import com.quanebex.visink.ui.MainUiState
import com.quanebex.visink.ui.MainViewModel
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.artwork.AtmosphereScenes
import com.quanebex.visink.ui.artwork.loadBakedAtmosphere
import com.quanebex.visink.ui.canReceiveFocus
import com.quanebex.visink.ui.common.AppSkinRuntime
import com.quanebex.visink.ui.common.TitleLogoBinder
import com.quanebex.visink.ui.common.TransientSuccessOverlay
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.homeRowsHeroShift
import com.quanebex.visink.ui.library.LibraryCategoryActivity
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.navigation.PrimaryTopNavigationView
import com.quanebex.visink.ui.nearestHomeCardPositionByCenterX
import com.quanebex.visink.ui.nextFocusableHomeCardPosition
import com.quanebex.visink.ui.nextFocusableHomeRowIndex
import com.quanebex.visink.ui.pagedHomeShelfItems
import com.quanebex.visink.ui.settings.SettingsScreenController
import com.quanebex.visink.ui.typography.AppTypography
import com.quanebex.visink.ui.typography.HomeTypographyLayout
import kotlinx.coroutines.launch

/**
 * Home screen: top navigation, hero carousel over the atmosphere backdrop and the shelf rows,
 * driven by MainViewModel and its HomeFlowCoordinator. Opened with createSettingsIntent it hosts
 * the settings page instead.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Prefers the runtime held by VisInkApplication and builds one from the application context
     * when the application is another type or its runtime is null; being lazy, it is first read
     * after the context is attached.
     */
    private val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(applicationContext)
    }
    /**
     * Read once from the launching intent, so a later setIntent in onNewIntent never switches an
     * existing instance between Home and settings.
     */
    private val settingsMode by lazy { intent.getBooleanExtra(EXTRA_SETTINGS_MODE, false) }
    /**
     * Settings mode builds the factory with skipInitialHomeLoad set, so the flag follows
     * settingsMode for this instance.
     */
    internal val viewModel: MainViewModel by viewModels {
        MainViewModel.Factory(this, skipInitialHomeLoad = settingsMode)
    }

    /**
     * These views are assigned only in Home mode, so the ::topNavigation.isInitialized checks in
     * the lifecycle methods are how they tell Home apart from settings mode or from an onCreate
     * that returned early.
     */
    private lateinit var topNavigation: PrimaryTopNavigationView
    private lateinit var accountMenu: AccountMenuOverlayView
    private lateinit var homeRows: RecyclerView
    private lateinit var rowsAdapter: HomeRowsAdapter
    private lateinit var heroColumn: View
    private lateinit var heroDetails: View
    private lateinit var heroSkeleton: HomeSkeletonView
    private lateinit var heroImage: ImageView
    private lateinit var heroTitle: TextView
    private lateinit var heroLogo: ImageView
    private lateinit var heroMeta: TextView
    private lateinit var heroDescription: TextView
    private lateinit var progressGroup: View
    private lateinit var progressBar: ProgressBar
    private lateinit var progressLabel: TextView
    private lateinit var actionPrimary: TextView
    private lateinit var actionRestart: TextView
    private lateinit var actionFavorite: TextView
    private lateinit var actionDetail: TextView
    private lateinit var carouselPrevious: View
    private lateinit var carouselNext: View
    private lateinit var heroIndicators: LinearLayout
    private lateinit var statusView: TextView
    private lateinit var atmosphereBase: HomeAtmosphereBaseView
    private lateinit var atmosphereImage: ImageView
    /**
     * Readable inside the module but assigned only in bindViews.
     */
    internal lateinit var homeAtmosphereTint: HomeAtmosphereTintView
        private set
    /**
     * Assigned only in settings mode; ::settings.isInitialized gates the settings Back handling
     * and state saving.
     */
    private lateinit var settingsTopNavigation: PrimaryTopNavigationView
    private lateinit var settings: SettingsScreenController

    /**
     * The session Home was built for; null in settings mode or after an early return, which makes
     * onResume skip the session check.
     */
    private var boundIdentity: ProviderSessionIdentity? = null
    /**
     * Set once the session is being left, by signOut or by a Welcome or Connect state, so render
     * ignores every later state and never navigates away twice.
     */
    private var leavingSession = false
    /**
     * True only after a Home-mode onStop, so the first onStart loads normally and later starts
     * refresh Home after wake.
     */
    private var stopped = false
    /**
     * Last list handed to the adapter; render compares by equality and resubmits only on change.
     */
    private var renderedRows: List<HomeRow> = emptyList()
    private var renderedHeroImageUrl: String? = null
    /**
     * Starts at -1 so the first hero index render sees counts as a change and reports it to the
     * presentation controller.
     */
    private var renderedHeroIndex = -1
    /**
     * The pair of indicator count and selected index last drawn; the -1 start makes the first
     * render with a real count draw.
     */
    private var renderedIndicators = -1 to -1
    /**
     * Once set it stays set, so renderAtmosphere keeps artwork mode on even for a hero with no
     * backdrop.
     */
    private var lockedAtmosphereUrl: String? = null

    /**
     * Every call into the controller passes a fresh ElapsedRealtimeClock rather than a stored one.
     */
    private val presentation = HomePresentationController(ElapsedRealtimeClock())
    /**
     * True between onStart and onStop in Home mode; passed to each evaluation as isHomeVisible.
     */
    private var homeVisible = false
    private var focusArea = HomeFocusArea.None
    /**
     * Reloaded from the runtime on each onStart, so appearance changes made in settings apply when
     * Home returns.
     */
    private var homeAppearance = HomeAppearancePreferences()
    /**
     * Replaced by each evaluatePresentation; starts not idle, so the first key press is handled
     * normally.
     */
    private var immersiveChrome = HomeImmersiveChromeState(isIdle = false)
    /**
     * Runs one evaluation, then posts itself again on homeRows after the carousel interval;
     * onStart posts it and onStop removes it, so it ticks only while Home is started.
     */
    private val presentationTick = object : Runnable {
        override fun run() {
            evaluatePresentation()
            homeRows.postDelayed(this, HOME_CAROUSEL_INTERVAL_MS)
        }
    }

    /**
     * Runs when the settings activity finishes; a result naming a page first cancels the account
     * menu's pending focus restore so the two focus moves do not compete.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (selectedPrimaryPage(result.data) != null) accountMenu.cancelExternalRouteFocusRestore()
        // In the callback Home focuses the Home tab and any other page focuses the avatar, each
        // posted so it runs after the current layout pass.
        AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) { page ->
            if (page == PrimaryPage.Home) {
                topNavigation.post { topNavigation.requestFocus(PrimaryTopItem.Home) }
            } else {
                topNavigation.avatar.post { topNavigation.avatar.requestFocus() }
            }
        }
    }

    /** Any return from the player refreshes the playback records shown on Home. */
    private val playbackLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { viewModel.onPlaybackClosed() }

    /**
     * Steps run in a fixed order: mode check, session check, layout, views, navigation, rows,
     * hero, focus, then state collection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings mode needs no session: Login opens it signed out.
        if (settingsMode) {
            createSettings(savedInstanceState)
            return
        }
        // Null when signed out.
        val identity = runtime.currentSessionIdentity()
        // The launch mode comes from whether the intent carries the preview action and whether a
        // session exists: AuthenticationRecovery hands off to sessionExpired, DebugPreview throws
        // IllegalStateException through error, and only Runtime carries on.
        when (ProductionContentPolicy.resolveLaunchMode(false, intent.action == ACTION_HOME_PREVIEW, identity != null)) {
            ContentLaunchMode.AuthenticationRecovery -> {
                AndroidRootNavigator.sessionExpired(this)
                return
            }
            ContentLaunchMode.DebugPreview -> error("Home preview content is debug-only.")
            ContentLaunchMode.Runtime -> Unit
        }
        // Kept so onResume can tell whether the session changed while Home was in the background.
        boundIdentity = identity
        setContentView(R.layout.activity_main)
        // The rows start below the hero: their top inset comes from the shared typography layout.
        HomeTypographyLayout.restoreStackedInset(window.decorView)
        // bindViews has to come first because every setup below uses the lateinit views.
        bindViews()
        // requireNotNull throws IllegalArgumentException if identity is null at this point.
        setupPrimaryNavigation(requireNotNull(identity))
        setupHomeRows()
        setupHero()
        // Every focus move in the window is classified and fed to the presentation controller.
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus -> onHomeFocusChanged(newFocus) }
        // Posted so the initial focus request runs after the first layout, when its target views
        // can take focus.
        topNavigation.post { requestHomeFocusTarget(viewModel.preferredHomeFocusTarget()) }
        // Shows any success message carried by the launching intent.
        TransientSuccessOverlay.consumeIntent(this)
        // Collection stops whenever the activity drops below STARTED and restarts from the current
        // state on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectUiState() }
        }
    }

    /**
     * Called for a Home brought forward by createHomeIntent's single-top flags.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later intent reads see the new extras.
        setIntent(intent)
        // Settings mode, or an onCreate that left early, has nothing to focus.
        if (!::topNavigation.isInitialized) return
        if (intent.getBooleanExtra(EXTRA_FOCUS_TOP_NAVIGATION, false)) {
            topNavigation.post { topNavigation.requestFocus(PrimaryTopItem.Home) }
        }
        // A success message can also arrive with a new intent, not just at creation.
        TransientSuccessOverlay.consumeIntent(this)
    }

    /**
     * Mirrors onStop: visibility, presentation state and the tick are turned on here and off
     * there.
     */
    override fun onStart() {
        super.onStart()
        if (!::topNavigation.isInitialized) return
        // Refreshes only when returning from a stop, never on the first start.
        if (stopped) viewModel.refreshHomeAfterWake()
        stopped = false
        homeAppearance = runtime.homeAppearancePreferences.load()
        homeVisible = true
        presentation.onHomeVisibilityChanged(true, ElapsedRealtimeClock())
        // Posted with a delay, so the first evaluation from the tick comes one carousel interval
        // after start.
        homeRows.postDelayed(presentationTick, HOME_CAROUSEL_INTERVAL_MS)
    }

    /**
     * Session checks run on each resume, since another screen may have switched or ended the
     * session.
     */
    override fun onResume() {
        super.onResume()
        // No bound identity means settings mode or an early onCreate return, so there is no
        // session to compare.
        val identity = boundIdentity ?: return
        // When the navigator reports it handled a changed session, nothing else runs on this
        // instance.
        if (AndroidRootNavigator.recreateIfSessionChanged(this, identity, runtime.currentSessionIdentity())) return
        viewModel.reloadIfSessionChanged()
    }

    /**
     * Runs before super.onStop and only in Home mode.
     */
    override fun onStop() {
        if (::topNavigation.isInitialized) {
            stopped = true
            homeVisible = false
            presentation.onHomeVisibilityChanged(false, ElapsedRealtimeClock())
            homeRows.removeCallbacks(presentationTick)
            // Cleared here so a stopped Home never holds the screen on, whatever the last
            // evaluation asked for.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        super.onStop()
    }

    /**
     * Only settings mode saves state; Home rebuilds from the view model.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!::settings.isInitialized) return
        // A language change recreates the activity: the open category and focus come back.
        outState.putString(STATE_SETTINGS_CATEGORY, settings.activeCategoryName())
        // A null focus id saves nothing, and the restore then reads View.NO_ID.
        settings.configurationFocusViewId()?.let { outState.putInt(STATE_SETTINGS_FOCUS, it) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back closes the open settings layer on key-down and handleBack swallows its key-up;
        // with no layer open, the key-up leaves settings.
        if (::settings.isInitialized && event.keyCode == KeyEvent.KEYCODE_BACK && !AccountMenuOverlayView.isPresented(this)) {
            if (!settings.handleBack() && event.action == KeyEvent.ACTION_UP) {
                setResult(RESULT_CANCELED)
                finish()
            }
            // Both key-down and key-up of Back are consumed in settings mode, so the platform's
            // own Back handling never runs there.
            return true
        }
        // Settings mode's other keys, and all keys while the account menu is shown, take the
        // default path.
        if (!::topNavigation.isInitialized || AccountMenuOverlayView.isPresented(this)) {
            return super.dispatchKeyEvent(event)
        }
        // Only key-down drives interaction and row movement; key-up falls through to the default
        // dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val wake = immersiveChrome.remoteWakeEnabled
            presentation.onInteraction(ElapsedRealtimeClock())
            // While immersive the first key only wakes the chrome.
            if (wake) {
                evaluatePresentation()
                // When focus was in the navigation, it is put back there after the chrome wakes.
                if (focusArea == HomeFocusArea.Navigation) topNavigation.requestReturnFocus()
                return true
            }
            // When row movement returns false, default focus search handles the key.
            if (moveHomeRowFocus(event.keyCode)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Each id must exist in activity_main, since later code uses these fields with no null checks.
     */
    private fun bindViews() {
        topNavigation = findViewById(R.id.home_primary_topnav)
        homeRows = findViewById(R.id.home_rows_recycler)
        heroColumn = findViewById(R.id.home_hero_column)
        heroDetails = findViewById(R.id.home_hero_details)
        heroSkeleton = findViewById(R.id.home_hero_skeleton)
        heroImage = findViewById(R.id.home_hero_image)
        heroTitle = findViewById(R.id.home_title)
        heroLogo = findViewById(R.id.home_logo)
        heroMeta = findViewById(R.id.home_meta)
        heroDescription = findViewById(R.id.home_description)
        progressGroup = findViewById(R.id.home_progress_group)
        progressBar = findViewById(R.id.home_progress)
        progressLabel = findViewById(R.id.home_progress_start)
        actionPrimary = findViewById(R.id.action_primary)
        actionRestart = findViewById(R.id.action_restart)
        actionFavorite = findViewById(R.id.action_favorite)
        actionDetail = findViewById(R.id.action_info)
        carouselPrevious = findViewById(R.id.home_carousel_previous)
        carouselNext = findViewById(R.id.home_carousel_next)
        heroIndicators = findViewById(R.id.home_hero_indicators)
        statusView = findViewById(R.id.home_status)
        atmosphereBase = findViewById(R.id.home_atmosphere_base)
        atmosphereImage = findViewById(R.id.home_atmosphere_image)
        homeAtmosphereTint = findViewById(R.id.home_atmosphere_tint)
    }

    /**
     * The settings layout replaces the Home one, so none of the Home view fields are assigned in
     * this mode.
     */
    private fun createSettings(savedInstanceState: Bundle?) {
        setContentView(R.layout.view_settings_screen)
        setupSettingsPrimaryNavigation(runtime.currentSessionIdentity())
        settings = SettingsScreenController(
            activity = this,
            root = findViewById(R.id.settings_screen),
            topNavigation = settingsTopNavigation,
            runtime = runtime,
            localeController = (application as VisInkApplication).appLocaleController,
            onPlaybackAction = SettingsPlaybackUpdater(viewModel),
            onAppearanceApplied = AppAppearanceApplier(this),
        )
        // The playback coordinator ignores every edit until settings are open.
        viewModel.openSettings()
        // A fresh start focuses the content; a recreated one restores the saved category and the
        // saved focus view id.
        if (savedInstanceState == null) {
            settings.requestContentFocus()
        } else {
            settings.restoreCategory(savedInstanceState.getString(STATE_SETTINGS_CATEGORY))
            // View.NO_ID is passed when no focus id was saved.
            settings.restoreConfigurationFocus(
                savedInstanceState.getInt(STATE_SETTINGS_FOCUS, View.NO_ID),
            )
        }
        // Settings mode also collects UI state, and render then only applies the persisted
        // playback settings.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectUiState() }
        }
    }

    /**
     * The identity may be null here, because settings can be opened signed out.
     */
    private fun setupSettingsPrimaryNavigation(identity: ProviderSessionIdentity?) {
        settingsTopNavigation = findViewById(R.id.settings_primary_topnav)
        settingsTopNavigation.bind(PrimaryPage.Settings, signedIn = identity != null, sessionIdentity = identity)
        settingsTopNavigation.setClockOverride(intent.getStringExtra(PrimaryTopNavigationView.EXTRA_CLOCK_OVERRIDE))
        settingsTopNavigation.onPrimarySelected = ::selectSettingsPrimaryPage
        // Always reports the content request as handled after moving focus into the settings
        // content.
        settingsTopNavigation.onContentEntryRequested = {
            settings.requestContentFocus()
            true
        }
        // Settings is already open, so the menu's settings entry only moves focus back into the
        // content.
        settingsTopNavigation.attachAccountMenu(
            activity = this,
            sessionIdentityProvider = { runtime.currentSessionIdentity() },
            onSettings = { settings.requestContentFocus() },
            onConfirmSignOut = ::signOut,
        )
    }

    /**
     * Home is bound as signed in, since onCreate reaches here only with a session.
     */
    private fun setupPrimaryNavigation(identity: ProviderSessionIdentity) {
        topNavigation.bind(PrimaryPage.Home, signedIn = true, sessionIdentity = identity)
        topNavigation.setClockOverride(intent.getStringExtra(PrimaryTopNavigationView.EXTRA_CLOCK_OVERRIDE))
        topNavigation.onPrimarySelected = ::selectHomePrimaryPage
        topNavigation.onContentEntryRequested = ::requestHomeContentFocus
        // The returned overlay is kept for route handling and for cancelling focus restore after
        // settings returns.
        accountMenu = topNavigation.attachAccountMenu(
            activity = this,
            sessionIdentityProvider = { runtime.currentSessionIdentity() },
            onSettings = { settingsLauncher.launch(createSettingsIntent(this)) },
            onConfirmSignOut = SignOutHandler(this),
            onOpen = { viewModel.onHomeAccountRequested() },
            onDismissed = { viewModel.onHomeAccountClosed() },
        )
    }

    /**
     * Row clicks and focus go through the two handlers below, which map each row kind to a view
     * model call.
     */
    private fun setupHomeRows() {
        rowsAdapter = HomeRowsAdapter(::handleHomeRowSelected, ::handleHomeRowFocused)
        homeRows.layoutManager = LinearLayoutManager(this)
        homeRows.adapter = rowsAdapter
        // With no item animator, resubmitted row lists change in place without change animations.
        homeRows.itemAnimator = null
        // The hero column rises with the first row, so scrolled rows never cover it.
        homeRows.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The computed shift is negated to move the hero up, and capped by passing the
                // padding-top as the maximum shift.
                heroColumn.translationY = -homeRowsHeroShift(
                    firstRowTop = recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.top,
                    paddingTop = recyclerView.paddingTop,
                    maxShift = recyclerView.paddingTop,
                    firstVisiblePosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition(),
                ).toFloat()
            }
        })
    }

    /**
     * Continue resumes playback and Restart plays from the start, told apart by fromResume.
     */
    private fun setupHero() {
        actionPrimary.setOnClickListener { viewModel.onHomeHeroPlayRequested(fromResume = true) }
        actionRestart.setOnClickListener { viewModel.onHomeHeroPlayRequested(fromResume = false) }
        actionFavorite.setOnClickListener { viewModel.onHomeHeroFavoriteRequested() }
        actionDetail.setOnClickListener { viewModel.onHomeHeroDetailRequested() }
        // Focusing any hero action tells the view model which action holds focus.
        heroActions().forEach { (view, action) ->
            view.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) viewModel.onHomeHeroActionFocused(action) }
        }
        // Both arrows report a manual move to the presentation controller before asking the view
        // model to change the hero.
        carouselPrevious.setOnClickListener {
            presentation.onManualCarouselMove(ElapsedRealtimeClock())
            viewModel.onHomeHeroPreviousRequested()
        }
        carouselNext.setOnClickListener {
            presentation.onManualCarouselMove(ElapsedRealtimeClock())
            viewModel.onHomeHeroAdvanceRequested()
        }
    }

    /**
     * The one mapping between hero buttons and focus targets, used for focus listeners, focus
     * requests and focus classification; a new hero action has to be added here for all three.
     */
    private fun heroActions(): List<Pair<TextView, HomeFocusTarget.HeroAction.Action>> = listOf(
        actionPrimary to HomeFocusTarget.HeroAction.Action.Continue,
        actionRestart to HomeFocusTarget.HeroAction.Action.Restart,
        actionFavorite to HomeFocusTarget.HeroAction.Action.Favorite,
        actionDetail to HomeFocusTarget.HeroAction.Action.Detail,
    )

    /**
     * Called with each UI state; one-shot requests in the state are each acknowledged to the view
     * model after handling, so the next state does not repeat them.
     */
    internal fun render(state: MainUiState) {
        if (leavingSession) return
        if (settingsMode) {
            // Settings mode draws only the persisted playback settings and skips all Home work.
            settings.render(state.settingsPlayback.persisted)
            return
        }
        // Home mode has no welcome or connect screen: reaching one means the session is gone.
        if (state.screen == MainUiState.Screen.Welcome || state.screen == MainUiState.Screen.Connect) {
            // Set before navigating so later states are ignored.
            leavingSession = true
            AndroidRootNavigator.sessionExpired(this)
            return
        }
        val home = state.homeFlow
        renderHero(home)
        val rows = homeRows(home)
        // Equal lists skip the adapter, so a state change that leaves the rows alone does not
        // resubmit them.
        if (rows != renderedRows) {
            renderedRows = rows
            rowsAdapter.submitList(rows)
        }
        statusView.text = state.homeMessage
        // A blank message hides the status view instead of showing an empty one.
        statusView.visibility = if (state.homeMessage.isBlank()) View.GONE else View.VISIBLE
        // Acceptance overrides get the first chance at a route; the route is acknowledged whether
        // or not they took it.
        home.routeRequest?.let { route ->
            if (!HomeAcceptanceOverrides.handleRoute(route)) handleHomeRoute(route)
            viewModel.onHomeRouteHandled()
        }
        // The override may supply the player intent; otherwise the lambda builds the
        // PlayerActivity intent for the same request.
        state.pendingPlayback?.let { launch ->
            playbackLauncher.launch(
                HomeAcceptanceOverrides.resolvePlayerIntent(this, launch.request) {
                    PlayerActivity.createIntent(this, launch.request)
                },
            )
            viewModel.onPlaybackLaunchHandled()
        }
        // The preferred target is requested once and the request acknowledged.
        if (state.shouldFocusHomeActions) {
            requestHomeFocusTarget(viewModel.preferredHomeFocusTarget())
            viewModel.onHomeFocusHandled()
        }
    }

    /**
     * Hero views are updated only where needed; with no hero, only skeleton, arrows, indicators,
     * image and atmosphere are touched.
     */
    private fun renderHero(home: HomeUiState) {
        val hero = home.hero
        // Idle counts as loading, so the skeleton also shows before any load begins.
        val loading = home.visualState == HomeVisualState.Idle || home.visualState == HomeVisualState.Loading
        heroSkeleton.visibility = if (hero == null && (loading || home.heroLoading)) View.VISIBLE else View.GONE
        // Invisible rather than gone, so the hero details keep their space while empty.
        heroDetails.visibility = if (hero == null) View.INVISIBLE else View.VISIBLE
        // Arrows show only for two or more carousel entries; a carousel of one hides them.
        val multiple = home.heroCarousel.size > 1
        carouselPrevious.visibility = if (multiple) View.VISIBLE else View.GONE
        carouselNext.visibility = if (multiple) View.VISIBLE else View.GONE
        renderIndicators(home.heroCarousel.size, home.heroIndex)
        // A changed index is reported to the presentation controller once per change.
        if (home.heroIndex != renderedHeroIndex) {
            renderedHeroIndex = home.heroIndex
            presentation.onHeroIndexChanged(ElapsedRealtimeClock())
        }
        // A blank URL counts as no backdrop.
        val backdropUrl = hero?.backdropArtwork?.url?.takeIf { it.isNotBlank() }
        // The image is reloaded only when the URL changes, so repeated states do not restart the
        // crossfade.
        if (backdropUrl != renderedHeroImageUrl) {
            renderedHeroImageUrl = backdropUrl
            if (backdropUrl == null) heroImage.setImageDrawable(null) else heroImage.load(backdropUrl) { crossfade(HERO_CROSSFADE_MS) }
        }
        renderAtmosphere(backdropUrl)
        hero ?: return
        TitleLogoBinder.bind(heroTitle, heroLogo, hero.title, hero.logoArtwork?.url, R.id.tag_home_hero_logo_url)
        // The title size comes from the title's length through the presentation policy.
        heroTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, HomeTitlePresentationPolicy.fontSizePx(hero.title.length).toFloat())
        heroMeta.text = HomeHeroCopy.line(listOf(hero.meta, hero.technicalMeta))
        heroDescription.text = hero.description
        progressGroup.visibility = if (hero.hasPlaybackRecord) View.VISIBLE else View.GONE
        // displayProgress scaled to the bar's max and truncated: with a max of 100, 0.427 gives
        // 42.
        progressBar.progress = (hero.displayProgress * progressBar.max).toInt()
        // A null remaining-minutes value leaves the label empty.
        progressLabel.text = hero.remainingMinutes?.let { getString(R.string.home_meta_remaining_minutes, it) }.orEmpty()
        // With a playback record the primary action reads Continue and Restart is shown; without
        // one it reads Play and Restart is gone.
        actionPrimary.setText(if (hero.hasPlaybackRecord) R.string.action_primary_continue else R.string.detail_action_play)
        actionRestart.visibility = if (hero.hasPlaybackRecord) View.VISIBLE else View.GONE
        actionFavorite.setText(if (hero.userData.favorite) R.string.action_unfavorite else R.string.action_favorite)
    }

    /**
     * Draws count dots, with the dot at the selected index in active size and drawable; example,
     * count 3 and selected 1 makes only the middle dot active.
     */
    private fun renderIndicators(count: Int, selected: Int) {
        // Nothing changes when the count and selection match the last draw.
        if (renderedIndicators == count to selected) return
        renderedIndicators = count to selected
        // Dots are rebuilt only when the count changes; a selection change only restyles them.
        if (heroIndicators.childCount != count) {
            heroIndicators.removeAllViews()
            val gap = resources.getDimensionPixelSize(R.dimen.home_indicator_gap)
            repeat(count) {
                // The zero size is a placeholder that the loop below replaces for every dot.
                heroIndicators.addView(View(this), LinearLayout.LayoutParams(0, 0).apply { marginEnd = gap })
            }
        }
        // A selected index outside 0 until count leaves every dot inactive.
        for (index in 0 until count) {
            val dot = heroIndicators.getChildAt(index)
            val active = index == selected
            dot.layoutParams = (dot.layoutParams as LinearLayout.LayoutParams).apply {
                width = resources.getDimensionPixelSize(
                    if (active) R.dimen.home_indicator_active_width else R.dimen.home_indicator_inactive_width,
                )
                height = resources.getDimensionPixelSize(R.dimen.home_indicator_height)
            }
            dot.setBackgroundResource(if (active) R.drawable.home_indicator_active else R.drawable.home_indicator_inactive)
        }
    }

    /** The first non-blank backdrop locks the atmosphere; without artwork the default ink shows. */
    private fun renderAtmosphere(url: String?) {
        // Artwork mode holds if this hero has a backdrop or one was locked earlier.
        val artwork = url != null || lockedAtmosphereUrl != null
        atmosphereBase.setArtworkMode(artwork)
        homeAtmosphereTint.setArtworkMode(artwork)
        atmosphereImage.visibility = if (artwork) View.VISIBLE else View.GONE
        // Loading happens only for a non-null URL that the policy accepts against the locked one.
        if (url == null || !HomeAtmospherePolicy.shouldLoad(lockedAtmosphereUrl, url)) return
        lockedAtmosphereUrl = url
        atmosphereImage.loadBakedAtmosphere(url, AtmosphereScenes.home, ATMOSPHERE_CROSSFADE_MS) {
            listener(HomeAtmosphereListener(this@MainActivity))
        }
    }

    /**
     * Builds the shelf rows from Home state: placeholders while the first load runs, otherwise
     * three fixed rows followed by one row per library section.
     */
    private fun homeRows(home: HomeUiState): List<HomeRow> {
        val loading = home.visualState == HomeVisualState.Idle || home.visualState == HomeVisualState.Loading
        // Placeholders show only while loading with nothing loaded yet and no resume items or
        // folders, giving LOADING_ROW_COUNT rows of LOADING_CARD_COUNT portrait cards, 2 by 8,
        // with ids such as loading:1:7.
        if (loading && !home.hasLoadedInitialContent && home.resumeItems.isEmpty() && home.folders.isEmpty()) {
            return List(LOADING_ROW_COUNT) { rowIndex ->
                HomeRow(
                    id = "loading:$rowIndex",
                    title = "",
                    emptyMessage = "",
                    kind = HomeRowKind.Loading,
                    cards = List(LOADING_CARD_COUNT) { index ->
                        HomeShelfItem(
                            id = "loading:$rowIndex:$index",
                            title = "",
                            subtitle = "",
                            artwork = null,
                            cardType = HomeCardType.Portrait,
                            isPlaceholder = true,
                        )
                    },
                    showTitleSkeleton = true,
                )
            }
        }
        // Resume cards carry the item's progress.
        val resume = home.resumeItems.map { item ->
            HomeShelfItem(item.id, item.title, item.subtitle, item.artwork, progress = item.progress)
        }
        // A folder uses its first artwork as the cover and all of them as the collage; null when
        // it has none.
        val folders = home.folders.map { folder ->
            HomeShelfItem(folder.id, folder.title, "", folder.artworks.firstOrNull(), collageArtwork = folder.artworks)
        }
        // Resume, recently added and library rows are paged against their total counts; the folder
        // row is not.
        return listOf(
            HomeRow(
                id = "resume",
                title = getString(R.string.section_resume),
                emptyMessage = getString(R.string.section_resume_empty),
                kind = HomeRowKind.Resume,
                cards = pagedHomeShelfItems(resume, home.resumeTotalCount, "resume", HomeCardType.Landscape),
            ),
            HomeRow(
                id = "folders",
                title = getString(R.string.section_libraries),
                emptyMessage = getString(R.string.section_libraries_empty),
                kind = HomeRowKind.Folders,
                cards = folders,
            ),
            HomeRow(
                id = "recent",
                title = getString(R.string.section_latest),
                emptyMessage = getString(R.string.section_latest_empty),
                kind = HomeRowKind.RecentlyAdded,
                cards = pagedHomeShelfItems(
                    home.recentlyAddedItems.map(::portraitItem),
                    home.recentlyAddedTotalCount,
                    "recent",
                    HomeCardType.Portrait,
                ),
            ),
        ) + home.librarySections.map { section ->
            HomeRow(
                id = "library:${section.folderId}",
                title = section.folderTitle,
                emptyMessage = getString(R.string.section_content_empty),
                kind = HomeRowKind.Library,
                cards = pagedHomeShelfItems(
                    section.items.map(::portraitItem),
                    section.totalCount,
                    "library:${section.folderId}",
                    HomeCardType.Portrait,
                ),
                folderId = section.folderId,
                trailingCount = section.totalCount,
            )
        }
    }

    /**
     * A null year becomes an empty subtitle.
     */
    private fun portraitItem(item: HomeContentItem): HomeShelfItem =
        HomeShelfItem(item.id, item.title, item.year.orEmpty(), item.posterArtwork, cardType = HomeCardType.Portrait)

    private fun handleHomeRoute(route: HomeRouteRequest) {
        when (route) {
            // The account menu is presented only when it is not already shown.
            HomeRouteRequest.AccountMenu -> if (!AccountMenuOverlayView.isPresented(this)) accountMenu.present(topNavigation.avatar)
            // Scrolls the rows back to the top and focuses the Home tab.
            HomeRouteRequest.HomeScrollTop -> {
                homeRows.scrollToPosition(0)
                topNavigation.requestFocus(PrimaryTopItem.Home)
            }
            is HomeRouteRequest.Library -> startActivity(
                LibraryCategoryActivity.createIntent(
                    this,
                    route.folderId,
                    route.folderTitle,
                    route.containsCollections,
                    route.listsCollectionItems,
                ),
            )
            // Search and Mine open above Home, which stays beneath for Back.
            HomeRouteRequest.Mine -> AndroidRootNavigator.applyPrimarySelection(this, PrimaryPage.Mine)
            // Search and Mine are applied as primary selections rather than started directly.
            HomeRouteRequest.Search -> AndroidRootNavigator.applyPrimarySelection(this, PrimaryPage.Search)
            is HomeRouteRequest.MovieDetail -> startActivity(ItemDetailActivity.movieIntent(this, route.itemId))
            is HomeRouteRequest.SeriesDetail -> startActivity(ItemDetailActivity.seriesIntent(this, route.seriesId))
            is HomeRouteRequest.Player -> viewModel.resolveHomePlayerRoute(route)
        }
    }

    /**
     * Placeholder cards in loading rows do nothing when selected.
     */
    internal fun handleHomeRowSelected(row: HomeRow, item: HomeShelfItem) {
        when (row.kind) {
            HomeRowKind.Resume -> viewModel.onHomeResumeSelected(item.id)
            HomeRowKind.Folders -> viewModel.onHomeFolderSelected(item.id)
            HomeRowKind.RecentlyAdded -> viewModel.onHomeRecentlyAddedSelected(item.id)
            HomeRowKind.Library -> viewModel.onHomeLibraryItemSelected(item.id)
            HomeRowKind.Loading -> Unit
        }
    }

    /**
     * The card index in the row goes to the view model by row kind.
     */
    internal fun handleHomeRowFocused(row: HomeRow, index: Int) {
        when (row.kind) {
            HomeRowKind.Resume -> viewModel.onHomeResumeItemFocused(index)
            HomeRowKind.Folders -> viewModel.onHomeFolderItemFocused(index)
            HomeRowKind.RecentlyAdded -> viewModel.onHomeRecentlyAddedItemFocused(index)
            // Library rows are always built with a folderId, and requireNotNull throws if one
            // reaches here without it.
            HomeRowKind.Library -> viewModel.onHomeLibraryItemFocused(requireNotNull(row.folderId), index)
            HomeRowKind.Loading -> Unit
        }
    }

    /**
     * Delegates to the adapter for the row at rowIndex.
     */
    internal fun homeRowHasFocusableCards(rowIndex: Int): Boolean = rowsAdapter.hasFocusableCards(rowIndex)

    /**
     * Settings is not reached from here; the account menu's settings callback opens it.
     */
    internal fun selectHomePrimaryPage(page: PrimaryPage) {
        when (page) {
            PrimaryPage.Home -> viewModel.onHomePrimaryNavigation(HomePrimaryDestination.Home)
            PrimaryPage.Search -> viewModel.onHomePrimaryNavigation(HomePrimaryDestination.Search)
            PrimaryPage.Mine -> viewModel.onHomePrimaryNavigation(HomePrimaryDestination.Mine)
            PrimaryPage.Settings -> Unit
        }
    }

    /**
     * Tries the remembered target, then the preferred one, taking the first that is a Home content
     * target; if none takes focus, falls back to the primary hero action when shown.
     */
    internal fun requestHomeContentFocus(item: PrimaryTopItem): Boolean {
        val target = listOfNotNull(viewModel.rememberedHomeFocusTarget(), viewModel.preferredHomeFocusTarget())
            .firstOrNull { it.isHomeContentFocusTarget() }
        if (target != null && requestHomeFocusTarget(target)) return true
        return actionPrimary.isShown && actionPrimary.requestFocus()
    }

    /**
     * The page name is read back by selectedPrimaryPage in the Home instance that launched
     * settings.
     */
    internal fun selectSettingsPrimaryPage(page: PrimaryPage) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_SELECTED_PRIMARY_PAGE, page.name))
        finish()
    }

    /**
     * leavingSession is set before the coroutine starts, so render ignores states produced while
     * the session is being cleared.
     */
    internal fun signOut(clearRecentServers: Boolean) {
        leavingSession = true
        // Clearing the session finishes before the view model signs out, and navigation comes
        // last; the coroutine belongs to this activity's lifecycle.
        lifecycleScope.launch {
            runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers)
            viewModel.signOut()
            AndroidRootNavigator.signedOut(this@MainActivity)
        }
    }

    /**
     * Skin and text scale are applied first, so the typography pass, the settings bounds refresh
     * and the restored inset all see the new sizes.
     */
    internal fun applyAppAppearance(appearance: AppAppearancePreferences) {
        AppSkinRuntime.apply(appearance.skin)
        AppTypography.setInterfaceScale(appearance.textSize.scaleFactor)
        AppTypography.applyTo(window.decorView)
        if (::settings.isInitialized) settings.refreshResponsiveTypographyBounds()
        HomeTypographyLayout.restoreStackedInset(window.decorView)
    }

    /** Last step of the debug home preview's portrait-card focus; the preview is debug-only. */
    internal fun completeHomePreviewPortraitFocus() {
        ProductionContentPolicy.requireDebug(false)
    }

    /**
     * Navigation and hero targets report whether focus was taken; card targets report true once
     * the row exists, even though focus lands later through retries.
     */
    private fun requestHomeFocusTarget(target: HomeFocusTarget): Boolean = when (target) {
        HomeFocusTarget.NavHome -> topNavigation.requestFocus(PrimaryTopItem.Home)
        HomeFocusTarget.NavSearch -> topNavigation.requestFocus(PrimaryTopItem.Search)
        HomeFocusTarget.NavMine -> topNavigation.requestFocus(PrimaryTopItem.Mine)
        HomeFocusTarget.Avatar -> topNavigation.requestFocus(PrimaryTopItem.Avatar)
        is HomeFocusTarget.HeroAction -> heroActions().first { it.second == target.action }.first
            .let { it.isShown && it.requestFocus() }
        is HomeFocusTarget.ResumeCard -> focusRowOfKind(HomeRowKind.Resume, null, target.index)
        is HomeFocusTarget.FolderCard -> focusRowOfKind(HomeRowKind.Folders, null, target.index)
        is HomeFocusTarget.RecentlyAddedCard -> focusRowOfKind(HomeRowKind.RecentlyAdded, null, target.index)
        is HomeFocusTarget.LibraryCard -> focusRowOfKind(HomeRowKind.Library, target.folderId, target.index)
    }

    /**
     * A null folderId matches the first row of the kind; a folderId picks that library row;
     * example, rows Resume, Folders, Recent, Library A makes LibraryCard in A go to row 3.
     */
    private fun focusRowOfKind(kind: HomeRowKind, folderId: String?, index: Int): Boolean {
        val rowIndex = renderedRows.indexOfFirst { it.kind == kind && (folderId == null || it.folderId == folderId) }
        if (rowIndex < 0) return false
        focusRowCard(rowIndex, index, attempt = 0)
        return true
    }

    /**
     * Up and down move between rows to the card nearest the focused card's centre, never wrapping;
     * left and right stop at a row's ends. Up from the first row returns to the hero.
     */
    private fun moveHomeRowFocus(keyCode: Int): Boolean {
        // Returns false when focus is not on a card inside a row, so default dispatch handles the
        // key.
        val focused = currentFocus ?: return false
        val rowView = homeRows.findContainingItemView(focused) ?: return false
        val rowIndex = homeRows.getChildAdapterPosition(rowView)
        val row = rowsAdapter.rowAt(rowIndex) ?: return false
        val cards = (homeRows.getChildViewHolder(rowView) as HomeRowsAdapter.RowViewHolder).cards
        val cardIndex = cards.findContainingItemView(focused)?.let(cards::getChildAdapterPosition) ?: return false
        if (cardIndex == RecyclerView.NO_POSITION) return false
        return when (keyCode) {
            // Left and right are consumed only when no focusable card lies further that way, which
            // keeps focus in the row; example, on the last card Right finds nothing and returns
            // true.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
                nextFocusableHomeCardPosition(row.cards, cardIndex, if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1) == null
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                val delta = if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                // The row search skips rows the check rejects, such as rows with no focusable
                // cards.
                val target = nextFocusableHomeRowIndex(rowsAdapter.itemCount, rowIndex, delta, HomeRowFocusCheck(this))
                if (target != null) {
                    focusNearestCard(target, centerXOnScreen(focused))
                } else if (delta < 0) {
                    homeRows.scrollToPosition(0)
                    if (!(actionPrimary.isShown && actionPrimary.requestFocus())) topNavigation.requestReturnFocus()
                }
                // Up and Down are always consumed, so Down on the last row does nothing.
                true
            }
            else -> false
        }
    }

    /**
     * Only cards currently attached to the row are measured, and only those whose item can take
     * focus.
     */
    private fun focusNearestCard(rowIndex: Int, sourceCenterX: Int) {
        val row = rowsAdapter.rowAt(rowIndex) ?: return
        val cards = (homeRows.findViewHolderForAdapterPosition(rowIndex) as? HomeRowsAdapter.RowViewHolder)?.cards
        val centers = cards?.let { list ->
            (0 until list.childCount).map(list::getChildAt).mapNotNull { child ->
                val position = list.getChildAdapterPosition(child)
                if (row.cards.getOrNull(position)?.canReceiveFocus == true) position to centerXOnScreen(child) else null
            }
        }.orEmpty()
        // When no measured card fits, the first focusable card in the row is used.
        val position = nearestHomeCardPositionByCenterX(centers, sourceCenterX) ?: row.cards.indexOfFirst { it.canReceiveFocus }
        focusRowCard(rowIndex, position, attempt = 0)
    }

    /** Rows and cards may not be laid out yet, so each try is posted and retried a few times. */
    private fun focusRowCard(rowIndex: Int, cardIndex: Int, attempt: Int) {
        // The row or card may not be bound yet, giving null here.
        val cards = (homeRows.findViewHolderForAdapterPosition(rowIndex) as? HomeRowsAdapter.RowViewHolder)?.cards
        val card = cards?.findViewHolderForAdapterPosition(cardIndex)?.itemView
        // Success ends the retries.
        if (card != null && card.requestFocus()) return
        // Scrolls the missing row or card into view so it can be bound before the next try.
        if (cards == null) homeRows.scrollToPosition(rowIndex) else cards.scrollToPosition(cardIndex)
        // Tries run for attempts 0 through 20: twenty posted retries 50 ms apart, about one second
        // in all.
        if (attempt < FOCUS_MAX_ATTEMPTS) {
            homeRows.postDelayed({ focusRowCard(rowIndex, cardIndex, attempt + 1) }, FOCUS_RETRY_MS)
        }
    }

    /**
     * Example, a view at screen x 400 and 200 px wide gives 500.
     */
    private fun centerXOnScreen(view: View): Int {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location[0] + view.width / 2
    }

    private fun onHomeFocusChanged(newFocus: View?) {
        // Hiding the chrome moves focus by itself; that is no user interaction.
        if (immersiveChrome.isIdle) return
        // Order matters: navigation is checked before hero actions and arrows, and rows last.
        val area = when {
            newFocus == null -> HomeFocusArea.None
            newFocus.isInside(topNavigation) -> HomeFocusArea.Navigation
            heroActions().any { it.first === newFocus } -> HomeFocusArea.HeroAction
            newFocus === carouselPrevious || newFocus === carouselNext -> HomeFocusArea.CarouselArrow
            newFocus.isInside(homeRows) -> HomeFocusArea.ContentRow
            else -> HomeFocusArea.None
        }
        // The controller gets both the previous and the new area before the field changes.
        presentation.onFocusChanged(focusArea, area, ElapsedRealtimeClock())
        focusArea = area
        evaluatePresentation()
    }

    /**
     * Walks up parents until it meets the given parent or runs out; the view itself counts as
     * inside.
     */
    private fun View.isInside(parent: ViewGroup): Boolean {
        var current: View? = this
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Called by the tick, by key presses and by focus changes; each call replaces the immersive
     * state.
     */
    private fun evaluatePresentation() {
        val result = presentation.evaluate(
            HomePresentationContext(
                isHomeVisible = homeVisible,
                heroCount = viewModel.uiState.value.homeFlow.heroCarousel.size,
                focusArea = focusArea,
                immersiveCarouselEnabled = homeAppearance.immersiveCarouselEnabled,
                immersiveKeepAwakeEnabled = homeAppearance.immersiveKeepAwakeEnabled,
            ),
            ElapsedRealtimeClock(),
        )
        // An advance goes through the same view model call as the next arrow.
        if (result.shouldAdvanceHero) viewModel.onHomeHeroAdvanceRequested()
        immersiveChrome = HomeImmersiveChromeState(isIdle = result.isImmersive)
        // Navigation actions hide while the immersive state does not show them.
        topNavigation.setImmersiveChrome(!immersiveChrome.showsNavigationActions)
        // The keep-screen-on flag follows each evaluation, and onStop also clears it.
        if (result.shouldKeepScreenAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    companion object {
        const val ACTION_HOME_PREVIEW = "com.quanebex.visink.action.HOME_PREVIEW"
        const val EXTRA_FOCUS_TOP_NAVIGATION = "focus_top_navigation"
        const val EXTRA_SETTINGS_MODE = "settings_mode"
        const val EXTRA_SELECTED_PRIMARY_PAGE = "selected_primary_page"
        private const val STATE_SETTINGS_CATEGORY = "settings_category"
        private const val STATE_SETTINGS_FOCUS = "settings_focus"
        private const val HERO_CROSSFADE_MS = 300
        private const val ATMOSPHERE_CROSSFADE_MS = 350
        private const val LOADING_ROW_COUNT = 2
        private const val LOADING_CARD_COUNT = 8
        /**
         * With FOCUS_RETRY_MS, gives about one second of focus retries.
         */
        private const val FOCUS_MAX_ATTEMPTS = 20
        private const val FOCUS_RETRY_MS = 50L

        /** Brings an existing Home forward (Search and Mine open above it). */
        fun createHomeIntent(context: Context, focusTopNavigation: Boolean = false): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_FOCUS_TOP_NAVIGATION, focusTopNavigation)

        /** Opens a fresh MainActivity in settings mode, for a result; it works with no session. */
        fun createSettingsIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java).putExtra(EXTRA_SETTINGS_MODE, true)

        /** The page picked in the settings top navigation, read back from the settings result. */
        fun selectedPrimaryPage(data: Intent?): PrimaryPage? {
            // A missing extra, or a name matching no PrimaryPage entry, gives null.
            val name = data?.getStringExtra(EXTRA_SELECTED_PRIMARY_PAGE) ?: return null
            return PrimaryPage.entries.firstOrNull { it.name == name }
        }
    }
}
