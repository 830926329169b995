/*
 * Drives the "Mine" screen, which shows a stats header, three horizontal card rows (continue
 * watching, favorite people, recent items) and four chips that filter the recent row. onCreate
 * checks for a live session, builds a MineFlowCoordinator, binds views, wires adapters and
 * navigation, then starts state collection and the first load. Each emitted MineUiState goes
 * through render, which rewrites the stats and picks a row, message or skeleton for every section.
 * Card clicks and focus changes go back to the coordinator, and routes it emits reach handleRoute.
 * Focus helpers retry until rows are laid out so D-pad focus lands on the remembered target.
 */
package com.quanebex.visink.ui.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.PlayerActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.mine.MineContinueItem
import com.quanebex.visink.core.mine.MineFavoritePerson
import com.quanebex.visink.core.mine.MineFlowCoordinator
import com.quanebex.visink.core.mine.MineFocusTarget
import com.quanebex.visink.core.mine.MineRecentFilter
import com.quanebex.visink.core.mine.MineRecentItem
import com.quanebex.visink.core.mine.MineRouteRequest
import com.quanebex.visink.core.mine.MineUiState
import com.quanebex.visink.core.mine.MineVisualState
import com.quanebex.visink.core.navigation.PrimaryPage
import com.quanebex.visink.core.navigation.PrimaryTopItem
import com.quanebex.visink.core.person.PersonDetailOrigin
import com.quanebex.visink.core.person.PersonDetailOriginPolicy
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackLaunchContract
import com.quanebex.visink.core.player.PlaybackPreferencesGateway
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackSelectionMemoryGateway
import com.quanebex.visink.core.player.PlaybackSelectionPolicy
import com.quanebex.visink.core.player.PlaybackSourceRoutes
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import com.quanebex.visink.core.player.toLaunchDescriptor
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.navigation.PrimaryTopNavigationView
import com.quanebex.visink.ui.person.PersonDetailActivity
import com.quanebex.visink.ui.search.SearchActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MineActivity : AppCompatActivity() {
    /**
     * Uses the application's shared runtime when the application is a VisInkApplication; otherwise
     * it creates a runtime bound to this context.
     */
    internal val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(applicationContext)
    }
    private val playbackPreferencesGateway: PlaybackPreferencesGateway by lazy {
        runtime.playbackPreferences
    }
    private val selectionMemoryStore: PlaybackSelectionMemoryGateway by lazy {
        runtime.playbackSelectionMemory
    }

    /**
     * Built in onCreate only after a session identity and providers exist, so this and every view
     * field below stays uninitialized when onCreate leaves early for an expired session.
     */
    internal lateinit var coordinator: MineFlowCoordinator
    private lateinit var topNavigation: PrimaryTopNavigationView
    private lateinit var mineScroll: MineScrollView
    internal lateinit var continueRow: RecyclerView
    private lateinit var peopleRow: RecyclerView
    private lateinit var recentRow: RecyclerView
    private lateinit var continueMessage: TextView
    private lateinit var peopleMessage: TextView
    private lateinit var recentMessage: TextView
    private lateinit var continueSkeleton: LinearLayout
    private lateinit var peopleSkeleton: LinearLayout
    private lateinit var recentSkeleton: LinearLayout
    private lateinit var continueSection: View
    private lateinit var peopleSection: View
    private lateinit var recentSection: View
    private lateinit var continueNote: TextView
    private lateinit var peopleNote: TextView
    private lateinit var statRuntime: TextView
    private lateinit var statMonthly: TextView
    private lateinit var statFavorites: TextView
    private lateinit var statRuntimeSub: TextView
    private lateinit var statMonthlySub: TextView
    private lateinit var statFavoritesSub: TextView
    private lateinit var filterAll: MineFilterChipView
    private lateinit var filterMovie: MineFilterChipView
    private lateinit var filterSeries: MineFilterChipView
    private lateinit var filterEpisode: MineFilterChipView
    private lateinit var continueAdapter: MineContinueAdapter
    private lateinit var peopleAdapter: MinePersonAdapter
    private lateinit var recentAdapter: MineRecentAdapter
    /**
     * Set once the first content focus has been placed, or at start when the intent asks for
     * top-navigation focus, so render never moves focus away from the nav bar in that case.
     */
    private var initialFocusApplied = false
    /**
     * These hold the last lists handed to each adapter; they start null, so the first render
     * always submits, and later renders submit only when the list is not equal.
     */
    private var renderedContinueItems: List<MineContinueItem>? = null
    private var renderedFavoritePeople: List<MineFavoritePerson>? = null
    private var renderedRecentItems: List<MineRecentItem>? = null
    /**
     * The identity the screen was built for; onResume compares it with the runtime's current one,
     * and it stays null if onCreate bailed out.
     */
    private var sessionIdentity: ProviderSessionIdentity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val identity = runtime.currentSessionIdentity()
        val providers = runtime.currentMineProviders()
        // Without both an identity and providers the screen cannot load, so it hands off to the
        // session-expired route and returns before setContentView.
        if (identity == null || providers == null) {
            AndroidRootNavigator.sessionExpired(this)
            return
        }
        sessionIdentity = identity
        // When the caller asked for nav focus, the flag is pre-set so the later automatic content
        // focus in render is skipped.
        initialFocusApplied = intent.getBooleanExtra(EXTRA_FOCUS_TOP_NAVIGATION, false)
        // The providers are passed as a lambda to MineAcceptanceOverrides.resolve, and the episode
        // series resolver is built through MineAcceptanceOverrides in the same way.
        coordinator = MineFlowCoordinator(
            MineAcceptanceOverrides.resolve { providers },
            episodeSeriesResolver = MineAcceptanceOverrides.resolveEpisodeSeriesResolver {
                MineSeriesIdResolver(this)
            },
        )
        setContentView(R.layout.activity_mine)
        bindViews()
        setupLists()
        setupFilters()
        setupNavigation()
        // The focus request is posted so it runs after the first layout pass of the navigation
        // view.
        if (initialFocusApplied) {
            topNavigation.post { topNavigation.requestFocus(PrimaryTopItem.Mine) }
        }
        // Collection starts before loadInitial launches, so the collector is running when the
        // first load's states are emitted.
        collectState()
        lifecycleScope.launch { coordinator.loadInitial() }
    }

    /**
     * A reused instance can receive a new focus request; the isInitialized check skips it when
     * onCreate exited before binding views.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_FOCUS_TOP_NAVIGATION, false)) {
            if (::topNavigation.isInitialized) {
                topNavigation.post { topNavigation.requestFocus(PrimaryTopItem.Mine) }
            }
        }
    }

    /**
     * If the runtime's session changed while this screen was in the background,
     * recreateIfSessionChanged is given both identities to compare.
     */
    override fun onResume() {
        super.onResume()
        val identity = sessionIdentity ?: return
        AndroidRootNavigator.recreateIfSessionChanged(
            activity = this,
            boundIdentity = identity,
            currentIdentity = runtime.currentSessionIdentity(),
        )
    }

    /**
     * Up on the D-pad from any card in the continue row goes back to the top navigation instead of
     * the default focus search; key events pass through untouched while the account menu overlay
     * is shown.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val overlay = AccountMenuOverlayView.isPresented(this)
        if (overlay) return super.dispatchKeyEvent(event)
        if (event.action == android.view.KeyEvent.ACTION_DOWN && event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
            // isDescendantOf walks up from the focused view, so focus on a nested child of a card
            // counts as well.
            val continueFocused = currentFocus?.isDescendantOf(continueRow) == true
            if (continueFocused) {
                topNavigation.requestReturnFocus()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun bindViews() {
        topNavigation = findViewById(R.id.primary_topnav)
        mineScroll = findViewById(R.id.mine_scroll)
        continueRow = findViewById(R.id.mine_continue_row)
        peopleRow = findViewById(R.id.mine_people_row)
        recentRow = findViewById(R.id.mine_recent_row)
        continueMessage = findViewById(R.id.mine_continue_message)
        peopleMessage = findViewById(R.id.mine_people_message)
        recentMessage = findViewById(R.id.mine_recent_message)
        continueSkeleton = findViewById(R.id.mine_continue_skeleton)
        peopleSkeleton = findViewById(R.id.mine_people_skeleton)
        recentSkeleton = findViewById(R.id.mine_recent_skeleton)
        continueSection = findViewById(R.id.mine_continue_section)
        peopleSection = findViewById(R.id.mine_people_section)
        recentSection = findViewById(R.id.mine_recent_section)
        continueNote = findViewById(R.id.mine_continue_note)
        peopleNote = findViewById(R.id.mine_people_note)
        statRuntime = findViewById(R.id.mine_stat_runtime_value)
        statMonthly = findViewById(R.id.mine_stat_monthly_value)
        statFavorites = findViewById(R.id.mine_stat_favorites_value)
        statRuntimeSub = findViewById(R.id.mine_stat_runtime_sub)
        statMonthlySub = findViewById(R.id.mine_stat_monthly_sub)
        statFavoritesSub = findViewById(R.id.mine_stat_favorites_sub)
        filterAll = findViewById(R.id.mine_filter_all)
        filterMovie = findViewById(R.id.mine_filter_movie)
        filterSeries = findViewById(R.id.mine_filter_series)
        filterEpisode = findViewById(R.id.mine_filter_episode)
    }

    /**
     * Each adapter reports clicks by item id and focus by index, so the coordinator can restore
     * focus to the same card later; item animators are switched off on all three rows.
     */
    private fun setupLists() {
        continueAdapter = MineContinueAdapter(
            onClick = { coordinator.selectContinueItem(it.id) },
            onFocus = { _, index -> coordinator.rememberFocus(MineFocusTarget.ContinueCard(index)) },
        )
        continueRow.layoutManager = horizontalLayoutManager()
        continueRow.adapter = continueAdapter
        continueRow.itemAnimator = null

        peopleAdapter = MinePersonAdapter(
            onClick = { coordinator.selectFavoritePerson(it.id) },
            onFocus = { _, index -> coordinator.rememberFocus(MineFocusTarget.FavoritePerson(index)) },
        )
        peopleRow.layoutManager = horizontalLayoutManager()
        peopleRow.adapter = peopleAdapter
        peopleRow.itemAnimator = null

        recentAdapter = MineRecentAdapter(
            onClick = { row -> lifecycleScope.launch { coordinator.selectRecentItem(row.id) } },
            onFocus = { _, index -> coordinator.rememberFocus(MineFocusTarget.RecentCard(index)) },
        )
        recentRow.layoutManager = horizontalLayoutManager()
        recentRow.adapter = recentAdapter
        recentRow.itemAnimator = null

        // Skeleton placeholders are inflated once, 5 continue, 8 recent and 8 people, and are only
        // shown or hidden later.
        inflateSkeletonRow(continueSkeleton, CONTINUE_SKELETON_COUNT, R.layout.item_mine_continue_skeleton)
        inflateSkeletonRow(recentSkeleton, RECENT_SKELETON_COUNT, R.layout.item_mine_recent_skeleton)
        inflateSkeletonRow(peopleSkeleton, PEOPLE_SKELETON_COUNT, R.layout.item_mine_person_skeleton)
    }

    /**
     * Every chip records itself as the focus target before the filter change is launched, so focus
     * can be put back on that chip after the list refreshes.
     */
    private fun setupFilters() {
        listOf(
            filterAll to MineRecentFilter.All,
            filterMovie to MineRecentFilter.Movie,
            filterSeries to MineRecentFilter.Series,
            filterEpisode to MineRecentFilter.Episode,
        ).forEach { (view, filter) ->
            view.setOnClickListener {
                coordinator.rememberFocus(MineFocusTarget.RecentFilter(filter))
                lifecycleScope.launch { coordinator.selectRecentFilter(filter) }
            }
            // When a chip gains focus the page is scrolled so the recent section's message text
            // stays on screen.
            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) ensureRecentMessageVisible()
            }
            // Down from any chip jumps to the first recent card, but only when the adapter holds
            // items; with an empty list the event is not consumed and default focus search runs.
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                    keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
                    recentAdapter.itemCount > 0
                ) {
                    requestRowFocus(recentRow, 0)
                    true
                } else {
                    false
                }
            }
        }
        // The outer chips name themselves as their left or right neighbour, so left on All and
        // right on Episode keep focus in the chip row.
        filterAll.nextFocusLeftId = R.id.mine_filter_all
        filterAll.nextFocusRightId = R.id.mine_filter_movie
        filterMovie.nextFocusLeftId = R.id.mine_filter_all
        filterMovie.nextFocusRightId = R.id.mine_filter_series
        filterSeries.nextFocusLeftId = R.id.mine_filter_movie
        filterSeries.nextFocusRightId = R.id.mine_filter_episode
        filterEpisode.nextFocusLeftId = R.id.mine_filter_series
        filterEpisode.nextFocusRightId = R.id.mine_filter_episode
    }

    /**
     * Posted so the position is read after layout; it does nothing when the message is hidden or
     * when focus is not on a chip.
     */
    private fun ensureRecentMessageVisible() {
        recentMessage.post {
            if (!recentMessage.isShown) return@post
            val filterFocused = currentFocus in listOf(filterAll, filterMovie, filterSeries, filterEpisode)
            if (!filterFocused) return@post
            val messageCenter = recentMessage.top + recentMessage.height / 2
            val bottomInset = resources.getDimensionPixelSize(R.dimen.mine_message_focus_bottom_inset)
            // Scrolls just far enough that the message centre sits bottomInset above the viewport
            // bottom, for example centre 1400, viewport 1080, inset 120 gives 440, and a result
            // below 0 becomes 0.
            val targetScroll = (messageCenter - mineScroll.height + bottomInset).coerceAtLeast(0)
            mineScroll.smoothScrollTo(0, targetScroll)
        }
    }

    /**
     * requireNotNull holds because onCreate sets sessionIdentity before setupNavigation is called.
     */
    private fun setupNavigation() {
        topNavigation.bind(
            page = PrimaryPage.Mine,
            signedIn = true,
            sessionIdentity = requireNotNull(sessionIdentity),
        )
        // The clock override is read from the intent and may be null.
        topNavigation.setClockOverride(intent.getStringExtra("primary_topnav_clock_override"))
        // Home and Search start their screen and finish this one; selecting Mine or Settings from
        // the bar does nothing here.
        topNavigation.setOnPrimarySelected { page ->
            when (page) {
                PrimaryPage.Home -> {
                    startActivity(MainActivity.createHomeIntent(this, focusTopNavigation = true))
                    finish()
                }
                PrimaryPage.Search -> {
                    startActivity(
                        SearchActivity.intent(this, true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    )
                    finish()
                }
                PrimaryPage.Mine, PrimaryPage.Settings -> Unit
            }
        }
        // When the nav bar hands focus down into content, focus goes to the coordinator's
        // preferred target and the callback returns true.
        topNavigation.setOnContentEntryRequested {
            requestPreferredFocus()
            true
        }
        // Settings opens through settingsLauncher so its result can decide where focus returns,
        // and sign-out hands the recent-servers choice on to signOut.
        topNavigation.attachAccountMenu(
            activity = this,
            sessionIdentityProvider = { requireNotNull(sessionIdentity) },
            onSettings = { settingsLauncher.launch(MainActivity.createSettingsIntent(this)) },
            onConfirmSignOut = { clearRecentServers -> signOut(clearRecentServers) },
        )
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it is started. If settings returned a selected primary page, the
     * overlay's own focus restore is cancelled; the result then focuses the Mine tab if Mine was
     * chosen, or the avatar otherwise.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (MainActivity.selectedPrimaryPage(result.data) != null) {
            findViewById<AccountMenuOverlayView>(R.id.account_menu_overlay)
                ?.cancelExternalRouteFocusRestore()
        }
        AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) { page ->
            if (page == PrimaryPage.Mine) {
                topNavigation.post { topNavigation.requestFocus(PrimaryTopItem.Mine) }
            } else {
                topNavigation.avatar.post { topNavigation.avatar.requestFocus() }
            }
        }
    }

    /**
     * The session is cleared first and navigation to the signed-out root follows only after
     * clearSession returns.
     */
    internal fun signOut(clearRecentServers: Boolean) {
        lifecycleScope.launch {
            runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers)
            AndroidRootNavigator.signedOut(this@MineActivity)
        }
    }

    /**
     * observeState runs inside repeatOnLifecycle, so it is restarted on each return to STARTED.
     */
    private fun collectState() {
        lifecycleScope.launch {
            // The collector runs only while STARTED and is cancelled on stop. State is
            // re-rendered in full on restart.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeState()
            }
        }
    }

    /**
     * Rebuilds the whole screen from one state. A stats error shows "!" in every value and the
     * error text in every subline; absent stats show placeholders.
     */
    internal fun render(state: MineUiState) {
        val stats = state.stats
        val statsError = state.statsError
        statRuntime.text =
            when {
                statsError != null -> "!"
                stats == null -> "\u2014"
                // Runtime of 60 minutes or more is split into hours and minutes, for example 125
                // gives 2 and 5; below 60 only the minute count is shown.
                stats.recentRuntimeMinutes >= 60 -> getString(
                    R.string.mine_hours_minutes_format,
                    stats.recentRuntimeMinutes / 60,
                    stats.recentRuntimeMinutes % 60,
                )
                else -> getString(R.string.mine_minutes_format, stats.recentRuntimeMinutes)
            }
        statMonthly.text =
            when {
                statsError != null -> "!"
                stats == null -> "\u2014"
                else -> getString(R.string.mine_count_format, stats.monthlyAdded.all)
            }
        statFavorites.text =
            when {
                statsError != null -> "!"
                stats == null -> "\u2014"
                else -> getString(R.string.mine_count_format, stats.favorites.total)
            }
        statRuntimeSub.text = statsError ?: getString(R.string.mine_stats_runtime_sub)
        statMonthlySub.text =
            if (statsError != null) {
                statsError
            } else if (stats == null) {
                getString(R.string.mine_stats_monthly_placeholder)
            } else {
                // The second count adds series and episodes, so 4 movies, 3 series and 7 episodes
                // are shown as 4 and 10.
                getString(
                    R.string.mine_stats_monthly_sub,
                    stats.monthlyAdded.movies,
                    stats.monthlyAdded.series + stats.monthlyAdded.episodes,
                )
            }
        statFavoritesSub.text =
            if (statsError != null) {
                statsError
            } else if (stats == null) {
                getString(R.string.mine_stats_favorites_placeholder)
            } else {
                getString(
                    R.string.mine_stats_favorites_sub,
                    stats.favorites.movies,
                    stats.favorites.series,
                )
            }

        if (renderedContinueItems != state.continueItems) {
            renderedContinueItems = state.continueItems
            continueAdapter.submitList(state.continueItems)
        }
        continueNote.text = getString(R.string.mine_continue_count_note, state.continueTotalCount)
        // An Idle visual state counts as loading for all three sections, so skeletons can show
        // before the first load has begun.
        val idle = state.visualState == MineVisualState.Idle
        val continueLoading = state.continueLoading || idle
        val peopleLoading = state.favoritePeopleLoading || idle
        val recentLoading = state.recentLoading || idle
        // The continue and people sections collapse entirely only when they have no items, are not
        // loading and have no error.
        val continueShowSection = state.continueItems.isNotEmpty() ||
            continueLoading ||
            state.continueError != null
        val peopleShowSection = state.favoritePeople.isNotEmpty() ||
            peopleLoading ||
            state.favoritePeopleError != null
        continueSection.visibility = if (continueShowSection) View.VISIBLE else View.GONE
        val continueSurface = mineSectionSurface(
            continueShowSection,
            state.continueItems.isNotEmpty(),
            continueLoading,
            state.continueError,
        )
        applySectionSurface(
            surface = continueSurface,
            row = continueRow,
            message = continueMessage,
            skeleton = continueSkeleton,
            blockMessage(continueLoading, state.continueError, R.string.mine_empty_continue),
        )
        // The recent section's top margin depends on whether the continue section above it is
        // shown.
        updateTopMargin(
            recentSection,
            if (continueShowSection) R.dimen.mine_inter_section_gap else R.dimen.mine_section_gap,
        )

        if (renderedFavoritePeople != state.favoritePeople) {
            renderedFavoritePeople = state.favoritePeople
            peopleAdapter.submitList(state.favoritePeople)
        }
        peopleNote.text = getString(R.string.mine_people_count_note, state.favoritePeopleTotalCount)
        peopleSection.visibility = if (peopleShowSection) View.VISIBLE else View.GONE
        val peopleSurface = mineSectionSurface(
            peopleShowSection,
            state.favoritePeople.isNotEmpty(),
            peopleLoading,
            state.favoritePeopleError,
        )
        applySectionSurface(
            surface = peopleSurface,
            row = peopleRow,
            message = peopleMessage,
            skeleton = peopleSkeleton,
            blockMessage(peopleLoading, state.favoritePeopleError, R.string.mine_empty_people),
        )

        if (renderedRecentItems != state.recentItems) {
            renderedRecentItems = state.recentItems
            recentAdapter.submitList(state.recentItems)
        }
        // “最近播放”区块始终显示。
        val recentSectionVisible = true
        val recentSurface = mineSectionSurface(
            recentSectionVisible,
            state.recentItems.isNotEmpty(),
            recentLoading,
            state.recentError,
        )
        applySectionSurface(
            surface = recentSurface,
            row = recentRow,
            message = recentMessage,
            skeleton = recentSkeleton,
            blockMessage(recentLoading, state.recentError, R.string.mine_empty_recent),
        )

        filterAll.setContent(getString(R.string.library_filter_all), state.recentCounts.all)
        filterMovie.setContent(getString(R.string.mine_kind_movie), state.recentCounts.movies)
        filterSeries.setContent(getString(R.string.mine_kind_series), state.recentCounts.series)
        filterEpisode.setContent(getString(R.string.mine_kind_episode), state.recentCounts.episodes)
        filterAll.isActivated = state.selectedRecentFilter == MineRecentFilter.All
        filterMovie.isActivated = state.selectedRecentFilter == MineRecentFilter.Movie
        filterSeries.isActivated = state.selectedRecentFilter == MineRecentFilter.Series
        filterEpisode.isActivated = state.selectedRecentFilter == MineRecentFilter.Episode

        // Automatic content focus fires once, only after leaving Idle and after stats and all
        // three sections stop loading; it is posted so the rows have laid out their new lists.
        if (!initialFocusApplied &&
            state.visualState != MineVisualState.Idle &&
            !state.statsLoading &&
            !state.continueLoading &&
            !state.recentLoading &&
            !state.favoritePeopleLoading
        ) {
            initialFocusApplied = true
            continueRow.post { requestPreferredFocus() }
        }
    }

    /** 只显示行、消息、骨架三者之一；非骨架态时更新消息文本。 */
    private fun applySectionSurface(
        surface: MineSectionSurface,
        row: View,
        message: TextView,
        skeleton: View,
        displayMessage: String,
    ) {
        row.visibility = if (surface == MineSectionSurface.Row) View.VISIBLE else View.GONE
        message.visibility = if (surface == MineSectionSurface.Message) View.VISIBLE else View.GONE
        skeleton.visibility = if (surface == MineSectionSurface.Skeleton) View.VISIBLE else View.GONE
        if (surface != MineSectionSurface.Skeleton) message.text = displayMessage
    }

    /**
     * Loading takes priority over error, and error over empty; the provider error string is shown,
     * not the error text itself.
     */
    private fun blockMessage(
        loading: Boolean,
        error: String?,
        emptyText: Int,
    ): String =
        when {
            loading -> getString(R.string.mine_loading)
            error != null -> getString(R.string.mine_provider_error)
            else -> getString(emptyText)
        }

    /**
     * The childCount guard prevents a second call from adding duplicate placeholders.
     */
    private fun inflateSkeletonRow(
        container: LinearLayout,
        count: Int,
        layoutRes: Int,
    ) {
        if (container.childCount > 0) return
        repeat(count) {
            layoutInflater.inflate(layoutRes, container, true)
        }
    }

    /** 把焦点移到协调器记录的首选目标。 */
    internal fun requestPreferredFocus() {
        // Index targets go through requestRowFocus, which scrolls first; filter targets map to the
        // matching chip view.
        when (val target = coordinator.getPreferredFocusTarget()) {
            MineFocusTarget.NavMine -> topNavigation.requestFocus(PrimaryTopItem.Mine)
            is MineFocusTarget.ContinueCard -> requestRowFocus(continueRow, target.index)
            is MineFocusTarget.FavoritePerson -> requestRowFocus(peopleRow, target.index)
            is MineFocusTarget.RecentFilter -> filterView(target.filter).requestFocus()
            is MineFocusTarget.RecentCard -> requestRowFocus(recentRow, target.index)
        }
    }

    /**
     * Scrolling brings the position into the layout range so its ViewHolder can be created before
     * focus is requested.
     */
    private fun requestRowFocus(
        row: RecyclerView,
        position: Int,
    ) {
        row.scrollToPosition(position)
        requestRowFocusWhenLaidOut(row, position, attempt = 0)
    }

    /**
     * 焦点目标可能尚未完成测量/布局。
     * 以 ViewHolder 是否已绑定为依据，短延迟重试，最多重试有限次数。
     */
    private fun requestRowFocusWhenLaidOut(
        row: RecyclerView,
        position: Int,
        attempt: Int,
    ) {
        // A target view that exists but refuses focus is retried like a missing one; with 20
        // retries at 50 ms, there are 21 tries over about one second before it gives up.
        row.post {
            val target = row.findViewHolderForAdapterPosition(position)?.itemView
            if (target != null) {
                // Focusable in touch mode is set so requestFocus is not refused while the device
                // is in touch mode.
                target.isFocusableInTouchMode = true
                if (target.requestFocus()) return@post
            }
            if (attempt < FOCUS_LAYOUT_MAX_ATTEMPTS) {
                row.postDelayed(
                    { requestRowFocusWhenLaidOut(row, position, attempt + 1) },
                    FOCUS_LAYOUT_RETRY_MS,
                )
            }
        }
    }

    private fun filterView(filter: MineRecentFilter): View =
        when (filter) {
            MineRecentFilter.All -> filterAll
            MineRecentFilter.Movie -> filterMovie
            MineRecentFilter.Series -> filterSeries
            MineRecentFilter.Episode -> filterEpisode
        }

    /**
     * Walks the parent chain by identity and includes the view itself; it stops and returns false
     * once a parent is not a View, such as the view root.
     */
    private fun View.isDescendantOf(parent: ViewGroup): Boolean {
        var current: View? = this
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    /** 仅在上边距变化时更新布局参数。 */
    private fun updateTopMargin(
        view: View,
        marginRes: Int,
    ) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val margin = view.resources.getDimensionPixelSize(marginRes)
        if (params.topMargin != margin) {
            params.topMargin = margin
            view.layoutParams = params
        }
    }

    /**
     * ItemDetail opens the series detail screen and MovieDetail opens the movie detail screen; a
     * person route does nothing when PersonDetailOriginPolicy rejects the MineFavoritePerson
     * origin.
     */
    internal fun handleRoute(route: MineRouteRequest) {
        when (route) {
            is MineRouteRequest.Player -> launchPlayer(route)
            is MineRouteRequest.ItemDetail -> {
                startActivity(ItemDetailActivity.seriesIntent(this, route.itemId))
            }
            is MineRouteRequest.MovieDetail -> {
                startActivity(ItemDetailActivity.movieIntent(this, route.itemId))
            }
            is MineRouteRequest.PersonDetail -> {
                if (PersonDetailOriginPolicy.allows(PersonDetailOrigin.MineFavoritePerson)) {
                    startActivity(PersonDetailActivity.intent(this, route.personId, route.name))
                }
            }
        }
    }

    private fun launchPlayer(route: MineRouteRequest.Player) {
        // The item is looked up in the current state's continue list; if it is no longer there,
        // the route is silently dropped.
        val item = coordinator.state.value.continueItems.firstOrNull { it.id == route.itemId } ?: return
        lifecycleScope.launch {
            try {
                // Local preferences supply the resume position, bitrate cap and direct-play
                // switch, and the remembered selection, keyed by item, type and series, supplies
                // source, audio and subtitle choices.
                val localPreferences = playbackPreferencesGateway.load()
                val rememberedSelection =
                    selectionMemoryStore.load(
                        PlaybackSelectionPolicy.memoryKey(item.id, item.itemType, item.seriesId),
                    )
                val command = PlaybackResolveCommand(
                    itemId = item.id,
                    title = item.playerTitle,
                    itemType = item.itemType,
                    seriesId = item.seriesId,
                    resumeTicks = localPreferences.resumeTicksFor(route.resumePositionMs * 10_000L),
                    sourceRoute = PlaybackSourceRoutes.mine(item.id),
                    maxStreamingBitrate = localPreferences.bitrateCap.bitrate,
                    mediaSourceId = rememberedSelection?.mediaSourceId,
                    audioStreamIndex = rememberedSelection?.audioStreamIndex,
                    subtitleStreamIndex = rememberedSelection?.subtitleStreamIndex,
                    preferredMediaSourceName = rememberedSelection?.mediaSourceName,
                    preferredAudioLanguage = rememberedSelection?.audioLanguage,
                    preferredSubtitleLanguage = rememberedSelection?.subtitleLanguage,
                    subtitleDeliveryPreference =
                        rememberedSelection?.subtitleDeliveryPreference
                            ?: PlaybackSubtitleDeliveryPreference.Automatic,
                    forceTranscoding = !localPreferences.directPlayEnabled,
                    officialRating = item.officialRating,
                )
                // A null result from the override or fallback makes requireNotNull throw, which
                // lands in the generic catch below and shows the error toast.
                val request = PlaybackLaunchContract.requireResolved(
                    request = requireNotNull(
                        MineAcceptanceOverrides.resolvePlaybackRequest(
                            command = command,
                            fallback = { resolvePlaybackRequest(command) },
                        ),
                    ),
                    descriptor = command.toLaunchDescriptor(),
                )
                playbackLauncher.launch(
                    MineAcceptanceOverrides.resolvePlayerIntent(
                        context = this@MineActivity,
                        request = request,
                        fallback = { PlayerActivity.createIntent(this@MineActivity, request) },
                    ),
                )
            } catch (_: PlaybackAuthenticationRequiredException) {
                // An authentication failure clears the session, keeping recent servers, then
                // routes to the session-expired screen.
                runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers = false)
                AndroidRootNavigator.sessionExpired(this@MineActivity)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the Throwable catch below does not swallow coroutine
                // cancellation.
                throw e
            } catch (_: Throwable) {
                Toast.makeText(
                    this@MineActivity,
                    R.string.mine_provider_error,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * Also registered at construction; whatever the player returns, the continue row is refreshed
     * and focus re-applied.
     */
    private val playbackLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        lifecycleScope.launch {
            refreshContinueWatchingAndFocus()
        }
    }

    private fun horizontalLayoutManager(): LinearLayoutManager =
        LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

    companion object {
        private const val CONTINUE_SKELETON_COUNT = 5
        private const val RECENT_SKELETON_COUNT = 8
        private const val PEOPLE_SKELETON_COUNT = 8
        // Bounds the focus retry loop in requestRowFocusWhenLaidOut: attempts 0 to 20, each retry
        // delayed by FOCUS_LAYOUT_RETRY_MS.
        private const val FOCUS_LAYOUT_MAX_ATTEMPTS = 20
        private const val FOCUS_LAYOUT_RETRY_MS = 50L
        const val EXTRA_FOCUS_TOP_NAVIGATION: String = "focus_top_navigation"
        // The focus flag defaults to false, so the screen places focus on content once loading
        // finishes rather than on the nav bar.
        fun intent(
            context: Context,
            focusTopNavigation: Boolean = false,
        ): Intent =
            Intent(context, MineActivity::class.java)
                .putExtra(EXTRA_FOCUS_TOP_NAVIGATION, focusTopNavigation)
    }
}
