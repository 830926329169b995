/*
 * Shows one person's detail screen for D-pad navigation: a header with portrait, name, meta line,
 * biography and favorite/search actions, then a filterable filmography grid, with separate loading
 * and error stages. onCreate checks the person id and session, binds views, wires listeners and
 * focus links, and starts collecting view-model state while the activity is started. render turns
 * a PersonDetailUiState into view changes and skips work that has not changed, using request keys,
 * cached sizes and layout keys. Heights and offsets are computed in "source" units (sourcePx and
 * pxToSource convert them) and scaled by canvasScale. Scroll and focus are held in place over
 * several animation frames, and generation counters cancel older holds.
 */
package com.quanebex.visink.ui.person

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.size.ViewSizeResolver
import coil.transform.RoundedCornersTransformation
import coil.util.CoilUtils
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.detail.ItemDetailText
import com.quanebex.visink.core.media.MediaMetadataDisplay
import com.quanebex.visink.core.person.PersonDetailPerson
import com.quanebex.visink.core.person.PersonDetailRouteRequest
import com.quanebex.visink.core.person.PersonDetailSearchScope
import com.quanebex.visink.core.person.PersonDetailUiState
import com.quanebex.visink.core.person.PersonDetailVisualState
import com.quanebex.visink.core.person.PersonFilmographyFilter
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.artwork.AtmosphereScenes
import com.quanebex.visink.ui.artwork.loadBakedAtmosphere
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.common.SourceCanvasScalePolicy
import com.quanebex.visink.ui.common.StatusClockView
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.search.SearchActivity
import com.quanebex.visink.ui.typography.AppTypography
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class PersonDetailActivity : AppCompatActivity() {
    /**
     * Uses the application's runtime when the application is a VisInkApplication; otherwise it
     * creates one from the application context on first access.
     */
    private val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(applicationContext)
    }
    /**
     * A missing extra becomes "", which onCreate treats as blank and finishes on.
     */
    private val personId by lazy { intent.getStringExtra(EXTRA_PERSON_ID).orEmpty() }
    /**
     * intent() only writes this extra when the name is non-blank, so "" also means no fallback was
     * given.
     */
    private val fallbackName by lazy { intent.getStringExtra(EXTRA_FALLBACK_NAME).orEmpty() }
    /**
     * Assigned once in onCreate before the view model is first read, so the factory below receives
     * the resolved overrides. When it is non-null it also supplies the session identity, clock
     * text and a route handler, and onResume skips the session-change check.
     */
    private var runtimeDependencies: PersonDetailRuntimeDependencies? = null
    /**
     * viewModels calls the factory lambda lazily on first access, which happens after onCreate has
     * set runtimeDependencies.
     */
    internal val viewModel: PersonDetailViewModel by viewModels {
        PersonDetailViewModel.Factory(runtime, personId, fallbackName, runtimeDependencies)
    }

    private lateinit var root: FrameLayout
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    private lateinit var header: View
    private lateinit var defaultBackdrop: View
    private lateinit var backdrop: PersonDetailTopCropImageView
    private lateinit var backdropDetail: PersonDetailTopCropImageView
    private lateinit var backdropOverlay: PersonDetailBackdropOverlayView
    private lateinit var breadcrumb: TextView
    private lateinit var clock: StatusClockView
    private lateinit var avatar: TopNavAvatarView
    private lateinit var portrait: ImageView
    private lateinit var name: TextView
    private lateinit var meta: TextView
    private lateinit var knownFor: LinearLayout
    private lateinit var biography: TextView
    private lateinit var favorite: PersonDetailActionTextView
    private lateinit var search: PersonDetailActionTextView
    private lateinit var fieldError: TextView
    private lateinit var errorBanner: LinearLayout
    private lateinit var errorMessage: TextView
    private lateinit var retry: TextView
    private lateinit var filmographySection: LinearLayout
    private lateinit var filmographySummary: TextView
    private lateinit var filmographyMessage: TextView
    private lateinit var filterAll: TextView
    private lateinit var filterSeries: TextView
    private lateinit var filterMovies: TextView
    private lateinit var filmography: RecyclerView
    private lateinit var loading: ProgressBar
    private lateinit var loadingStage: FrameLayout
    private lateinit var loadingFavorite: PersonDetailActionTextView
    private lateinit var loadingSearch: PersonDetailActionTextView
    private lateinit var errorStage: FrameLayout
    private lateinit var sessionIdentity: ProviderSessionIdentity
    private lateinit var filmAdapter: PersonFilmographyAdapter
    private lateinit var accountOverlay: AccountMenuOverlayView
    /**
     * Becomes true once a default focus request succeeds. render then stops asking for initial
     * focus.
     */
    private var initialFocusApplied = false
    /**
     * Set by the retry button and cleared by render once the state has left Loading or reached
     * Loaded or an error, so the retry focus recovery runs only once.
     */
    private var retryFocusRecoveryPending = false
    /**
     * Null before the first render, so the first render never counts as coming back from Loading.
     */
    private var previousVisualState: PersonDetailVisualState? = null
    /**
     * Stays 1 until configureBackdrop's posted block has measured root.
     */
    private var canvasScale = 1f
    /**
     * Int.MIN_VALUE sentinels force the first updateContentCanvasHeight call to apply both the
     * heights and the grid size.
     */
    private var renderedContentHeightPx = Int.MIN_VALUE
    private var renderedFilmographyCount = Int.MIN_VALUE
    /**
     * Null so the first renderKnownFor call always builds the chips.
     */
    private var renderedKnownFor: List<String>? = null
    /**
     * Key and flag of the last portrait load. A request that is cancelled or fails clears the flag
     * so the same key can load again.
     */
    private var portraitRequestKey: String? = null
    private var portraitRequestBound = false
    /**
     * Last artwork URL seen by render. Layout-change listeners and the posted configureBackdrop
     * block use it to rebind after a resize or a scale change.
     */
    private var latestArtworkUrl: String? = null
    internal var backdropRequestKey: String? = null
    internal var backdropRequestBound = false
    /**
     * Each new pin loop increments its counter. A pending frame whose captured generation no
     * longer matches stops, so only the newest loop keeps acting.
     */
    private var scrollPinGeneration = 0
    private var focusPinGeneration = 0
    /**
     * Pending marks a large-typography layout still waiting for its posted measure passes. Applied
     * marks the last finished one. Both stop render from redoing identical work.
     */
    private var typographyLayoutPendingKey: TypographyLayoutKey? = null
    private var typographyLayoutAppliedKey: TypographyLayoutKey? = null
    /**
     * Filmography top in source units. It starts at the base and moves only when a large interface
     * scale makes the header taller.
     */
    private var filmographyOriginSourceY = FILMOGRAPHY_ORIGIN_BASE_SOURCE_Y
    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the result API requires. When the result names a primary page, the overlay's focus
     * restore is cancelled first. The result is then handed to the navigator, whose callback
     * returns focus to the avatar.
     */
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (MainActivity.selectedPrimaryPage(result.data) != null) {
            accountOverlay.cancelExternalRouteFocusRestore()
        }
        AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) { avatar.post { avatar.requestFocus() } }
    }

    /**
     * Order matters. runtimeDependencies must be set before the identity lookup and before
     * anything reads viewModel. bindViews must run before any setup step that touches the lateinit
     * views. observeState comes last so a state that arrives early finds the views and the adapter
     * ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before inflating anything, so sessionIdentity stays uninitialized. onResume
        // guards against that case.
        if (personId.isBlank()) return finish()
        runtimeDependencies = PersonDetailAcceptanceOverrides.resolveOrNull()
        val identity = runtimeDependencies?.sessionIdentity ?: runtime.currentSessionIdentity()
        // Without a session identity the screen is never built. Control goes to the navigator's
        // session-expired path instead.
        if (identity == null) return AndroidRootNavigator.sessionExpired(this)
        sessionIdentity = identity
        setContentView(R.layout.activity_person_detail)
        bindViews()
        configureBackdrop()
        setupFilmography()
        setupActions()
        setupFocusGraph()
        setupBackdropScrolling()
        setupBackHandling()
        setupAccountOverlay()
        observeState()
    }

    override fun onResume() {
        super.onResume()
        // Only for real runs without overrides, and only after onCreate got far enough to store an
        // identity. The stored identity is compared with the current one.
        if (runtimeDependencies == null && ::sessionIdentity.isInitialized) {
            AndroidRootNavigator.recreateIfSessionChanged(this, sessionIdentity, runtime.currentSessionIdentity())
        }
    }

    /**
     * Looks up every view from activity_person_detail and sets fixed text and icons. The content
     * descriptions are constant key strings, not localized text. The loading-stage favorite/search
     * copies share the keys of the real buttons.
     */
    private fun bindViews() {
        root = findViewById(R.id.person_detail_root)
        scroll = findViewById(R.id.person_detail_scroll)
        content = findViewById(R.id.person_detail_content)
        header = findViewById(R.id.person_detail_header)
        defaultBackdrop = findViewById(R.id.person_detail_default_backdrop)
        backdrop = findViewById(R.id.person_detail_backdrop)
        backdropDetail = findViewById(R.id.person_detail_backdrop_detail)
        backdropOverlay = findViewById(R.id.person_detail_backdrop_overlay)
        breadcrumb = findViewById(R.id.person_detail_breadcrumb)
        clock = findViewById(R.id.person_detail_clock)
        avatar = findViewById(R.id.person_detail_avatar)
        portrait = findViewById(R.id.person_detail_portrait)
        name = findViewById(R.id.person_detail_name)
        meta = findViewById(R.id.person_detail_meta)
        knownFor = findViewById(R.id.person_detail_known_for)
        biography = findViewById(R.id.person_detail_biography)
        favorite = findViewById(R.id.person_detail_favorite)
        search = findViewById(R.id.person_detail_search)
        fieldError = findViewById(R.id.person_detail_field_error)
        errorBanner = findViewById(R.id.person_detail_error_banner)
        errorMessage = findViewById(R.id.person_detail_error_message)
        retry = findViewById(R.id.person_detail_retry)
        filmographySection = findViewById(R.id.person_detail_filmography_section)
        filmographySummary = findViewById(R.id.person_detail_filmography_summary)
        filmographyMessage = findViewById(R.id.person_detail_filmography_message)
        filterAll = findViewById(R.id.person_detail_filter_all)
        filterSeries = findViewById(R.id.person_detail_filter_series)
        filterMovies = findViewById(R.id.person_detail_filter_movies)
        filmography = findViewById(R.id.person_detail_filmography)
        loading = findViewById(R.id.person_detail_loading)
        loadingStage = findViewById(R.id.person_detail_loading_stage)
        loadingFavorite = findViewById(R.id.person_detail_loading_favorite)
        loadingSearch = findViewById(R.id.person_detail_loading_search)
        errorStage = findViewById(R.id.person_detail_error_stage)
        root.contentDescription = "personDetail.root"
        avatar.contentDescription = "personDetail.topnav.avatar"
        favorite.contentDescription = "personDetail.favorite"
        search.contentDescription = "personDetail.search"
        loadingFavorite.contentDescription = "personDetail.favorite"
        loadingSearch.contentDescription = "personDetail.search"
        filterAll.contentDescription = "personDetail.filter.all"
        filterSeries.contentDescription = "personDetail.filter.series"
        filterMovies.contentDescription = "personDetail.filter.movies"
        retry.contentDescription = "personDetail.retry"
        search.text = getString(R.string.person_detail_search_works)
        findViewById<TextView>(R.id.person_detail_filmography_title).setText(R.string.person_detail_filmography_title)
        filterAll.setText(R.string.library_filter_all)
        filterSeries.setText(R.string.item_detail_series)
        filterMovies.setText(R.string.item_detail_movie)
        retry.setText(R.string.item_detail_retry)
        search.setActionIcon(R.drawable.ic_person_search)
        loadingFavorite.setActionIcon(R.drawable.ic_person_heart_outline)
        loadingSearch.setActionIcon(R.drawable.ic_person_search)
        loadingFavorite.matchWidthTo(loadingSearch)
        clock.setOverrideText(runtimeDependencies?.clockText)
        // Fires on every layout pass but returns early unless the width or height changed. Both
        // image request keys include the view size, so a new size gives a new key and a reload at
        // that size. For example, a portrait that was bound at 0x0 before layout rebinds once it
        // measures 220x330.
        val rebindIfResized = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return@OnLayoutChangeListener
            if (view === portrait) bindPortraitIfNeeded(latestArtworkUrl) else if (view === backdrop) bindBackdropIfNeeded(latestArtworkUrl, SourceCanvasScalePolicy.sourcePixelScale(resources.displayMetrics.density, canvasScale))
        }
        portrait.addOnLayoutChangeListener(rebindIfResized)
        backdrop.addOnLayoutChangeListener(rebindIfResized)
    }

    /**
     * The adapter calls back into the activity for three things: a click opens the film at its
     * position through the view model, a bind may trigger loading more, and a focused card asks
     * ensureFilmCardVisible to keep it on screen. The grid never scrolls by itself, so nested
     * scrolling and overscroll are off and the outer ScrollView does all the scrolling.
     */
    private fun setupFilmography() {
        filmAdapter = PersonFilmographyAdapter(
            { position, _ -> viewModel.openFilm(position) },
            viewModel::loadMoreIfNeeded,
            ::ensureFilmCardVisible
        )
        filmography.layoutManager = ExpandedFilmographyLayoutManager(this, FILM_COLUMNS)
        filmography.adapter = filmAdapter
        filmography.itemAnimator = null
        filmography.setHasFixedSize(false)
        filmography.isNestedScrollingEnabled = false
        filmography.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Posted so root already has its measured width and height. The content, loading and error
     * stages are scaled by canvasScale with a pivot at 0,0, which keeps their top-left corner
     * fixed. The images are rebound afterwards because the backdrop key includes the source pixel
     * scale. Any bind that render made before this ran used canvasScale 1.
     */
    private fun configureBackdrop() {
        root.post {
            canvasScale = SourceCanvasScalePolicy.transformScale(root.width, root.height, resources.displayMetrics.density)
            content.pivotX = 0f
            content.pivotY = 0f
            content.scaleX = canvasScale
            content.scaleY = canvasScale
            loadingStage.pivotX = 0f
            loadingStage.pivotY = 0f
            loadingStage.scaleX = canvasScale
            loadingStage.scaleY = canvasScale
            errorStage.pivotX = 0f
            errorStage.pivotY = 0f
            errorStage.scaleX = canvasScale
            errorStage.scaleY = canvasScale
            backdrop.setLayerScale(1f)
            backdrop.alpha = 1f
            backdrop.colorFilter = null
            backdropDetail.setLayerScale(1f)
            backdropDetail.alpha = 1f
            backdropDetail.colorFilter = null
            backdropDetail.setImageDrawable(null)
            bindPortraitIfNeeded(latestArtworkUrl)
            bindBackdropIfNeeded(latestArtworkUrl, SourceCanvasScalePolicy.sourcePixelScale(resources.displayMetrics.density, canvasScale))
        }
    }

    private fun setupBackdropScrolling() {
        // Moves all four backdrop layers up by the scroll offset so they track the scrolled
        // content.
        scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val translation = -scrollY.toFloat()
            defaultBackdrop.translationY = translation
            backdrop.translationY = translation
            backdropDetail.translationY = translation
            backdropOverlay.translationY = translation
        }
    }

    /**
     * Runs 120 ms after a grid card gains focus and does nothing if the card has lost focus by
     * then. Cards at position 6 or later (row 1 and below) hand off to pinScrollToFilmRow. Cards
     * in the first row are nudged just enough to stay inside an 8 dp margin. The margin is
     * measured on screen, so it and the card's bottom include canvasScale and the card's own
     * scaleY.
     */
    internal fun ensureFilmCardVisible(card: View) {
        card.postDelayed({
            val scale = canvasScale
            if (!card.hasFocus() || scale <= 0f) return@postDelayed
            val adapterPosition = filmography.getChildAdapterPosition(card)
            if (adapterPosition == RecyclerView.NO_POSITION) return@postDelayed
            val row = adapterPosition / FILM_COLUMNS
            if (row >= 1) return@postDelayed pinScrollToFilmRow(row)
            val rootLocation = IntArray(2)
            val itemLocation = IntArray(2)
            root.getLocationOnScreen(rootLocation)
            card.getLocationOnScreen(itemLocation)
            val itemTop = itemLocation[1] - rootLocation[1]
            val itemBottom = itemTop + card.height * canvasScale * card.scaleY
            val margin = dp(FILM_FOCUS_MARGIN_DP) * canvasScale
            val delta = when {
                itemTop < margin -> itemTop - margin
                itemBottom > root.height - margin -> itemBottom - (root.height - margin)
                else -> 0f
            }
            if (abs(delta) > 1f) scroll.scrollBy(0, (delta / canvasScale).roundToInt())
        }, FILM_FOCUS_SCROLL_DELAY_MS)
    }

    private fun setupActions() {
        favorite.setOnClickListener { viewModel.toggleFavorite() }
        search.setOnClickListener { viewModel.openSearch() }
        // The flag is set before retry() so that the states which follow can move focus back to
        // retry or to the default action.
        retry.setOnClickListener { retryFocusRecoveryPending = true; viewModel.retry() }
        filterAll.setOnClickListener { selectFilter(PersonFilmographyFilter.All) }
        filterSeries.setOnClickListener { selectFilter(PersonFilmographyFilter.Series) }
        filterMovies.setOnClickListener { selectFilter(PersonFilmographyFilter.Movies) }
        // The avatar is not a PersonDetailActionTextView, so the safe cast skips the focus
        // appearance for it. Focusing any of the three top controls still scrolls back to the top.
        listOf(avatar, favorite, search).forEach { action ->
            action.setOnFocusChangeListener { _, hasFocus ->
                (action as? PersonDetailActionTextView)?.applyFocusAppearance(hasFocus)
                if (hasFocus) scroll.smoothScrollTo(0, 0)
            }
        }
        // While the error banner is visible, D-pad down from either action jumps straight to retry
        // and consumes the key. In every other case it returns false so the normal nextFocusDownId
        // applies.
        listOf(favorite, search).forEach { action ->
            action.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN || errorBanner.visibility != View.VISIBLE) return@setOnKeyListener false
                retry.requestFocus()
                true
            }
        }
    }

    /**
     * Sets static D-pad links for the header actions and filter chips. Edges that point at the
     * view itself (favorite left, search right, filterAll left, filterMovies right) keep focus
     * from leaving the row at its ends. updateFocusDestinations later rewrites the down links of
     * favorite and search for each state.
     */
    private fun setupFocusGraph() {
        favorite.nextFocusLeftId = R.id.person_detail_favorite
        favorite.nextFocusRightId = R.id.person_detail_search
        favorite.nextFocusUpId = R.id.person_detail_avatar
        favorite.nextFocusDownId = R.id.person_detail_filter_all
        search.nextFocusLeftId = R.id.person_detail_favorite
        search.nextFocusRightId = R.id.person_detail_search
        search.nextFocusUpId = R.id.person_detail_avatar
        search.nextFocusDownId = R.id.person_detail_filter_all
        filterAll.nextFocusLeftId = R.id.person_detail_filter_all
        filterAll.nextFocusRightId = R.id.person_detail_filter_series
        filterAll.nextFocusUpId = R.id.person_detail_favorite
        filterSeries.nextFocusLeftId = R.id.person_detail_filter_all
        filterSeries.nextFocusRightId = R.id.person_detail_filter_movies
        filterSeries.nextFocusUpId = R.id.person_detail_search
        filterMovies.nextFocusLeftId = R.id.person_detail_filter_series
        filterMovies.nextFocusRightId = R.id.person_detail_filter_movies
        filterMovies.nextFocusUpId = R.id.person_detail_search
        listOf(filterAll, filterSeries, filterMovies).forEach { filter ->
            filter.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return@setOnKeyListener false
                // Series targets grid position 4 and the other filters target 5, each capped at
                // the last item. With 3 items the target is 2. With none it is -1, so no request
                // is made, but the key is still consumed and focus stays on the filter.
                val target = if (filter.id == R.id.person_detail_filter_series) min(4, filmAdapter.itemCount - 1) else min(5, filmAdapter.itemCount - 1)
                if (target >= 0) requestFilmFocus(target)
                true
            }
        }
    }

    /**
     * Back always finishes this activity; the callback is never disabled.
     */
    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }

    /**
     * The overlay is anchored to the avatar. It reads the session identity lazily, launches
     * settings through settingsLauncher and delegates sign-out to signOut.
     */
    private fun setupAccountOverlay() {
        accountOverlay = AccountMenuOverlayView.install(
            this,
            avatar,
            { sessionIdentity },
            { settingsLauncher.launch(MainActivity.createSettingsIntent(this)) },
            onConfirmSignOut = { clearRecentServers -> signOut(clearRecentServers) },
            useHostSnapshotBlur = false
        )
        avatar.bind(sessionIdentity)
        // A click and a confirm key on key-down both only ask the view model. The overlay itself
        // is shown by handleRoute when an AccountMenu route arrives.
        avatar.setOnClickListener { viewModel.openAccountMenu() }
        avatar.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || !isConfirmKey(keyCode)) return@setOnKeyListener false
            viewModel.openAccountMenu()
            true
        }
    }

    /**
     * Runs in lifecycleScope, so the work is cancelled if the activity is destroyed first.
     * Navigation to the signed-out screen happens only after clearSession returns.
     */
    internal fun signOut(clearRecentServers: Boolean) {
        lifecycleScope.launch {
            runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers)
            AndroidRootNavigator.signedOut(this@PersonDetailActivity)
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // The collector runs only while started and restarts on each start, so the latest
            // state is rendered again on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectPersonDetailState(this@PersonDetailActivity)
            }
        }
    }

    /**
     * Applies one state to the whole screen. It switches between the loading stage, the header and
     * the error stage, updates text and artwork, rebuilds the chips, actions, errors and
     * filmography, adjusts layout for typography, updates focus links, and finally decides where
     * focus should go. previousVisualState is written last so the next call can detect leaving
     * Loading.
     */
    internal fun render(state: PersonDetailUiState) {
        // True only on the first render after a Loading state, never on the very first render.
        val returnedFromLoading = previousVisualState == PersonDetailVisualState.Loading && state.visualState != PersonDetailVisualState.Loading
        val loadingActive = state.visualState == PersonDetailVisualState.Loading
        // The standalone spinner is always hidden; the loading stage takes its place.
        loading.visibility = View.GONE
        loadingStage.visibility = if (loadingActive) View.VISIBLE else View.GONE
        header.visibility = if (loadingActive) View.GONE else View.VISIBLE
        // While loading, the scroll view's descendants cannot take focus and any current focus is
        // cleared, so no hidden header control keeps focus. The avatar is disabled for the same
        // period.
        scroll.descendantFocusability = if (loadingActive) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_AFTER_DESCENDANTS
        if (loadingActive) scroll.clearFocus()
        avatar.isEnabled = !loadingActive
        avatar.isClickable = !loadingActive
        avatar.isFocusable = !loadingActive
        val displayName = state.displayName
        breadcrumb.text = getString(R.string.person_detail_breadcrumb, displayName)
        name.text = displayName
        val primaryArtwork = state.person?.primaryArtwork
        val requestedBackdropUrl = primaryArtwork?.url
        latestArtworkUrl = requestedBackdropUrl
        // Depends on whether an artwork object exists, not on its URL. Artwork with a blank URL
        // still shows the backdrop layer, where bindBackdropIfNeeded loads the baked atmosphere
        // with null data.
        val hasLoadableBackdrop = primaryArtwork != null
        defaultBackdrop.visibility = if (hasLoadableBackdrop) View.GONE else View.VISIBLE
        backdrop.visibility = if (hasLoadableBackdrop) View.VISIBLE else View.GONE
        backdropDetail.visibility = View.GONE
        backdropOverlay.visibility = if (hasLoadableBackdrop) View.VISIBLE else View.GONE
        updateContentCanvasHeight(state)
        bindPortraitIfNeeded(requestedBackdropUrl)
        bindBackdropIfNeeded(requestedBackdropUrl, SourceCanvasScalePolicy.sourcePixelScale(resources.displayMetrics.density, canvasScale))
        // The detail layer is kept empty and hidden on every render.
        if (backdropDetail.drawable != null) backdropDetail.setImageDrawable(null)
        meta.text = buildMeta(state)
        biography.text = ItemDetailText.normalizedOverview(state.person?.overview)
            ?: getString(R.string.person_detail_biography_empty)
        renderKnownFor(state.knownForChips)
        renderActions(state)
        renderError(state)
        renderFilmography(state)
        applyTypographyDrivenLayout(state)
        updateFocusDestinations(state)
        // On leaving Loading, focus goes to retry only if retry was pressed and the state is an
        // error; otherwise it goes to the default action. The flag is cleared either way. Initial
        // focus is attempted only while it has never succeeded and the screen is not loading.
        if (returnedFromLoading) {
            val useRetry = retryFocusRecoveryPending && state.visualState in ERROR_STATES
            retryFocusRecoveryPending = false
            pinFocusAfterRetry(if (useRetry) retry else defaultFocusTarget(state))
        } else if (!initialFocusApplied && !loadingActive) {
            requestInitialDefaultFocus(state)
        }
        // Handles a retry whose state never passed through Loading, because the block above only
        // clears the flag when returnedFromLoading is true. For example, if retry is pressed and
        // the next state is ErrorNetwork again, this block pins focus back on retry.
        if (retryFocusRecoveryPending && state.visualState == PersonDetailVisualState.Loaded) {
            retryFocusRecoveryPending = false
            pinFocusAfterRetry(defaultFocusTarget(state))
        } else if (retryFocusRecoveryPending && state.visualState in ERROR_STATES) {
            retryFocusRecoveryPending = false
            pinFocusAfterRetry(retry)
        }
        previousVisualState = state.visualState
    }

    /**
     * The key joins the URL, the current view size and the 11 dp corner radius in pixels, and it
     * is null when there is no usable URL. A bound, unchanged key returns at once. A successful
     * load leaves the flag set, while a cancel or an error for the same key clears it so the next
     * call reloads. With no URL, any pending request is disposed and the fallback drawable is
     * shown; that null key then stays bound.
     */
    private fun bindPortraitIfNeeded(requestedUrl: String?) {
        val normalizedRequestedUrl = requestedUrl?.takeIf(String::isNotBlank)
        val requestKey = normalizedRequestedUrl?.let { url ->
            "$url|${portrait.width}x${portrait.height}|${dp(11)}"
        }
        if (portraitRequestBound && portraitRequestKey == requestKey) return
        portraitRequestBound = true
        portraitRequestKey = requestKey
        if (normalizedRequestedUrl == null) {
            CoilUtils.dispose(portrait)
            portrait.setImageDrawable(PersonDetailPortraitFallbackDrawable())
            return
        }
        portrait.load(normalizedRequestedUrl) {
            size(ViewSizeResolver(portrait))
            crossfade(180)
            placeholder(PersonDetailPortraitFallbackDrawable())
            error(PersonDetailPortraitFallbackDrawable())
            transformations(
                RoundedCornersTransformation(dp(11).toFloat())
            )
            listener(
                onCancel = {
                    if (portraitRequestKey == requestKey) portraitRequestBound = false
                },
                onError = { _, _ ->
                    if (portraitRequestKey == requestKey) portraitRequestBound = false
                }
            )
        }
    }

    /**
     * The key is never null. It joins the URL or "", the exact float bits of the scale, and the
     * view size, so a missing URL, a new canvas scale or a resize each produce a different key.
     * The no-URL branch has no listener, so it stays bound even if the baked load fails. The URL
     * branch clears the flag on cancel or error, exactly as the portrait does. Both spec arguments
     * scale with sourcePixelScale.
     */
    private fun bindBackdropIfNeeded(requestedUrl: String?, sourcePixelScale: Float) {
        val url = requestedUrl?.takeIf(String::isNotBlank)
        val requestKey = listOf(url.orEmpty(), sourcePixelScale.toBits(), "${backdrop.width}x${backdrop.height}").joinToString("|")
        if (backdropRequestBound && backdropRequestKey == requestKey) return
        backdropRequestBound = true
        backdropRequestKey = requestKey
        if (url == null) {
            backdrop.loadBakedAtmosphere(
                data = null,
                spec = AtmosphereScenes.person(
                    34f * sourcePixelScale,
                    12f * sourcePixelScale
                ),
                crossfadeMs = 180
            ) {
                placeholder(R.drawable.detail_backdrop_placeholder)
                error(R.drawable.detail_backdrop_placeholder)
            }
            return
        }
        backdrop.loadBakedAtmosphere(
            data = url,
            spec = AtmosphereScenes.person(
                34f * sourcePixelScale,
                12f * sourcePixelScale
            ),
            crossfadeMs = 180
        ) {
            placeholder(R.drawable.detail_backdrop_placeholder)
            error(R.drawable.detail_backdrop_placeholder)
            listener(
                onCancel = {
                    if (backdropRequestKey == requestKey) backdropRequestBound = false
                },
                onError = { _, _ ->
                    if (backdropRequestKey == requestKey) backdropRequestBound = false
                }
            )
        }
    }

    /**
     * The label prefers the saving text while a write is in flight, then active, then the plain
     * action. The icon and the selected state follow isFavorite alone.
     */
    private fun renderActions(state: PersonDetailUiState) {
        favorite.text = if (state.favoriteWriteInFlight) getString(R.string.person_detail_favorite_saving)
        else if (state.isFavorite) getString(R.string.person_detail_favorite_active)
        else getString(R.string.person_detail_favorite_action)
        favorite.setActionIcon(
            if (state.isFavorite) R.drawable.ic_person_heart_filled else R.drawable.ic_person_heart_outline
        )
        favorite.isSelected = state.isFavorite
        // 提交期间仅由文本表达忙态，按钮保持可用。
        favorite.isEnabled = true
        favorite.isClickable = true
        search.text = getString(R.string.person_detail_search_works)
        favorite.matchWidthTo(search)
        // 作品列表加载失败时不再单独显示字段错误。
        fieldError.visibility = if (state.fieldError.isNullOrBlank() || state.filmographyLoadFailed) View.GONE else View.VISIBLE
        // The text is set even while hidden. Null becomes "".
        fieldError.text = localizedFieldError(state.fieldError)
    }

    /**
     * The error stage, banner and retry share one visibility. The early return leaves the previous
     * message text in place while they are hidden. Only ErrorNetwork reaches the else branch,
     * because just three states count as errors.
     */
    private fun renderError(state: PersonDetailUiState) {
        val show = state.visualState in ERROR_STATES
        errorStage.visibility = if (show) View.VISIBLE else View.GONE
        errorBanner.visibility = if (show) View.VISIBLE else View.GONE
        retry.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        errorMessage.text = when (state.visualState) {
            PersonDetailVisualState.ErrorAuth -> getString(R.string.person_detail_error_auth)
            PersonDetailVisualState.ErrorNotFound -> getString(R.string.person_detail_error_not_found)
            else -> getString(R.string.person_detail_error_network)
        }
    }

    /**
     * Hidden only while loading. The summary shows the filtered total next to the loaded
     * filmography size. The list is resubmitted only when it differs from the adapter's current
     * list. The first grid row's up link follows the selected filter.
     */
    private fun renderFilmography(state: PersonDetailUiState) {
        filmographySection.visibility = if (state.visualState == PersonDetailVisualState.Loading) View.GONE else View.VISIBLE
        filmographySummary.text = getString(
            R.string.person_detail_filmography_summary,
            state.totalFilteredCreditsCount,
            state.filmography.size
        )
        filterAll.isSelected = state.selectedFilter == PersonFilmographyFilter.All
        filterSeries.isSelected = state.selectedFilter == PersonFilmographyFilter.Series
        filterMovies.isSelected = state.selectedFilter == PersonFilmographyFilter.Movies
        filmAdapter.firstRowUpFocusId = filterView(state.selectedFilter).id
        if (filmAdapter.currentList != state.visibleCredits) filmAdapter.submitList(state.visibleCredits)
        // A load failure takes priority over the empty text. An empty-filter message appears only
        // in Loaded with a filtered total of 0 or less. The failure text is red and the others
        // grey.
        val message = when {
            state.filmographyLoadFailed -> getString(R.string.person_detail_filmography_failed)
            state.visualState == PersonDetailVisualState.Loaded && state.totalFilteredCreditsCount <= 0 -> {
                when (state.selectedFilter) {
                    PersonFilmographyFilter.Series -> getString(R.string.person_detail_empty_series)
                    PersonFilmographyFilter.Movies -> getString(R.string.person_detail_empty_movies)
                    PersonFilmographyFilter.All -> getString(R.string.person_detail_empty_all)
                }
            }
            else -> null
        }
        filmographyMessage.visibility = if (message == null) View.GONE else View.VISIBLE
        filmographyMessage.text = message.orEmpty()
        filmographyMessage.setTextColor(if (state.filmographyLoadFailed) Color.rgb(255, 69, 58) else Color.argb(159, 174, 180, 190))
        filmography.visibility = if (state.visibleCredits.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun localizedDisplayName(rawName: String): String =
        MediaMetadataDisplay.localizeFallbackTitle(rawName, resources)

    /**
     * Three exact raw messages map to string resources, null becomes "", and any other text is
     * shown unchanged.
     */
    private fun localizedFieldError(rawMessage: String?): String = when (rawMessage) {
        "收藏写回失败" -> getString(R.string.person_detail_favorite_write_failed)
        "收藏功能不可用" -> getString(R.string.person_detail_favorite_unavailable)
        "作品列表加载失败" -> getString(R.string.person_detail_filmography_failed)
        null -> ""
        else -> rawMessage
    }

    /**
     * Returns early if the list equals the last rendered one. toList stores a copy, so later
     * changes to the caller's list cannot make the next comparison pass falsely. Each chip is an
     * 18 dp, non-focusable TextView, and every chip after the first gets a 5 dp start margin;
     * three chips get 0, 5 and 5 dp.
     */
    private fun renderKnownFor(chips: List<String>) {
        if (renderedKnownFor == chips) return
        renderedKnownFor = chips.toList()
        knownFor.removeAllViews()
        knownFor.visibility = if (chips.isEmpty()) View.GONE else View.VISIBLE
        chips.forEachIndexed { index, chip ->
            knownFor.addView(TextView(this).apply {
                text = chip
                typeface = ResourcesCompat.getFont(this@PersonDetailActivity, R.font.inter_medium)
                setTextColor(Color.argb(179, 245, 245, 247))
                textSize = 8f
                textScaleX = 1f
                gravity = Gravity.CENTER
                isFocusable = false
                background = GradientDrawable().apply {
                    setColor(Color.argb(15, 255, 255, 255))
                    // sourcePx never returns less than 1, so the stroke stays visible at low
                    // density.
                    setStroke(sourcePx(1), Color.argb(20, 255, 255, 255))
                    cornerRadius = dp(9).toFloat()
                }
                setPadding(dp(8), 0, dp(8), 0)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(18)
            ).also { if (index > 0) it.marginStart = dp(5) })
        }
    }

    /**
     * Joins birth, place, works count and an optional rating with "  ·  ". The place falls back to
     * an unknown-place string when it is blank, and the count becomes unknown when the filmography
     * failed. The rating is formatted to one decimal with Locale.US, so 6.84 shows as "6.8" with a
     * dot in any locale.
     */
    private fun buildMeta(state: PersonDetailUiState): String {
        val person = state.person
        val birth = birthMeta(person)
        val place = person?.birthPlace?.trim()?.takeIf(String::isNotBlank)
            ?: getString(R.string.person_detail_birthplace_unknown)
        val count = if (state.filmographyLoadFailed) getString(R.string.person_detail_works_unknown)
        else getString(R.string.person_detail_works_count, state.filmography.size)
        return buildList {
            add(birth)
            add(place)
            add(count)
            person?.communityRating?.let { add(getString(R.string.person_detail_popularity, String.format(Locale.US, "%.1f", it))) }
        }.joinToString("  ·  ")
    }

    /**
     * Prefers a parsed full date, giving the year plus the exact age, or the year alone when age
     * returns null for a future date. Otherwise it uses birthYear with an approximate age taken
     * from the current year; a birth year ten years ago gives 10, and a future year gives the year
     * alone. With neither value it returns the unknown string.
     */
    private fun birthMeta(person: PersonDetailPerson?): String {
        val birthDate = parseBirthDate(person?.premiereDate)
        if (birthDate != null) {
            val year = birthDate.get(Calendar.YEAR)
            val age = age(birthDate)
            return if (age != null) getString(R.string.person_detail_birth_year_age, year.toString(), age)
            else getString(R.string.person_detail_birth_year, year.toString())
        }
        val year = person?.birthYear
        if (year != null) {
            val age = Calendar.getInstance().get(Calendar.YEAR) - year
            return if (age >= 0) {
                getString(R.string.person_detail_birth_year_approx_age, year.toString(), age)
            } else {
                getString(R.string.person_detail_birth_year, year.toString())
            }
        }
        return getString(R.string.person_detail_birth_unknown)
    }

    /**
     * Only the first ten characters are parsed, so a timestamp with a time suffix is reduced to
     * its date part. Anything shorter returns null. Strict parsing rejects out-of-range fields
     * such as month 13, and runCatching turns a parse failure into null. The Calendar uses the
     * default time zone.
     */
    private fun parseBirthDate(value: String?): Calendar? {
        val prefix = value?.take(10) ?: return null
        if (prefix.length != 10) return null
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
                .parse(prefix)
                ?.let { Calendar.getInstance().apply { time = it } }
        }.getOrNull()
    }

    /**
     * Whether the birthday has passed is judged by month and day, so leap years do not shift it.
     * Born in July with today in May gives one year less. A birth date after today gives null.
     */
    private fun age(birthDate: Calendar): Int? {
        val today = Calendar.getInstance()
        val years = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR)
        // Month times 32 plus day orders dates within a year, because a day never exceeds 31. May
        // 10 (month index 4) gives 138 and July 3 (index 6) gives 195, so 138 < 195 means the
        // birthday has not passed.
        val afterBirthday = today.get(Calendar.MONTH) * 32 + today.get(Calendar.DAY_OF_MONTH) >=
            birthDate.get(Calendar.MONTH) * 32 + birthDate.get(Calendar.DAY_OF_MONTH)
        return (if (afterBirthday) years else years - 1).takeIf { it >= 0 }
    }

    /**
     * The up link is updated right away rather than waiting for the next state. The scroll is
     * posted so it runs after the list change has been laid out, and it lands at a filter offset
     * adjusted by visualSourcePx.
     */
    private fun selectFilter(filter: PersonFilmographyFilter) {
        viewModel.selectFilter(filter)
        filmAdapter.firstRowUpFocusId = filterView(filter).id
        scroll.post { scroll.scrollTo(0, visualSourcePx(FILTER_SCROLL_Y_PX)) }
    }

    private fun filterView(filter: PersonFilmographyFilter): TextView = when (filter) {
        PersonFilmographyFilter.All -> filterAll
        PersonFilmographyFilter.Series -> filterSeries
        PersonFilmographyFilter.Movies -> filterMovies
    }

    /**
     * The avatar points down to the same action defaultFocusTarget would pick when the person is a
     * favorite. In error states both actions point down to retry, and retry points back up to that
     * action.
     */
    private fun updateFocusDestinations(state: PersonDetailUiState) {
        avatar.nextFocusDownId = if (state.isFavorite) R.id.person_detail_search else R.id.person_detail_favorite
        val primaryActionDown = when (state.visualState) {
            in ERROR_STATES -> R.id.person_detail_retry
            else -> R.id.person_detail_filter_all
        }
        favorite.nextFocusDownId = primaryActionDown
        search.nextFocusDownId = primaryActionDown
        retry.nextFocusUpId = if (state.isFavorite) R.id.person_detail_search else R.id.person_detail_favorite
        retry.nextFocusDownId = R.id.person_detail_filter_all
    }

    /**
     * Scrolls the grid to the position, then retries up to 20 more times at 50 ms intervals (about
     * one second) until a view holder exists and accepts focus.
     */
    private fun requestFilmFocus(position: Int, attempt: Int = 0) {
        filmography.scrollToPosition(position)
        filmography.post {
            if (filmography.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() == true) return@post
            if (attempt < 20) filmography.postDelayed({ requestFilmFocus(position, attempt + 1) }, 50)
        }
    }

    /**
     * Skipped while loading. The key gathers every input that affects the header height, and the
     * method returns if that key is already applied or pending. At scale 1 or less the header is
     * fixed at 210 dp with a 50 dp gap and the base origin, applied at once. Larger scales cap the
     * biography at six lines, let the header wrap content with 210 dp as its minimum, and run two
     * posted measure passes. Each pass re-reads the latest view-model state and aborts if a newer
     * key has replaced it.
     */
    private fun applyTypographyDrivenLayout(state: PersonDetailUiState) {
        if (state.visualState == PersonDetailVisualState.Loading) return
        val scale = AppTypography.currentInterfaceScale()
        val layoutKey = TypographyLayoutKey(
            scaleBits = scale.toBits(),
            viewportWidth = root.width,
            displayName = name.text?.toString().orEmpty(),
            biography = biography.text?.toString().orEmpty(),
            knownFor = state.knownForChips,
            fieldError = state.fieldError,
            filmographyLoadFailed = state.filmographyLoadFailed,
            visualState = state.visualState,
            selectedFilter = state.selectedFilter,
            totalCreditCount = state.totalFilteredCreditsCount,
            visibleCreditCount = state.visibleCredits.size
        )
        if (typographyLayoutAppliedKey == layoutKey || typographyLayoutPendingKey == layoutKey) return
        val baseHeaderHeight = dp(210)
        val baseFilmographyMarginTop = dp(50)
        if (scale <= 1f) {
            header.minimumHeight = 0
            applyLayoutHeight(header, baseHeaderHeight)
            applyFilmographyMargin(baseFilmographyMarginTop)
            filmographyOriginSourceY = FILMOGRAPHY_ORIGIN_BASE_SOURCE_Y
            updateContentCanvasHeight(state)
            typographyLayoutAppliedKey = layoutKey
            typographyLayoutPendingKey = null
            return
        }
        // 大字号时限制简介行数，超出以省略号截断。
        if (biography.maxLines != 6) {
            biography.maxLines = 6
            biography.ellipsize = TextUtils.TruncateAt.END
        }
        // Header 改为自适应高度，测量完成后再据此下移 filmography。
        header.minimumHeight = baseHeaderHeight
        applyLayoutHeight(header, ViewGroup.LayoutParams.WRAP_CONTENT)
        typographyLayoutPendingKey = layoutKey
        header.post {
            if (typographyLayoutPendingKey != layoutKey || isFinishing || isDestroyed) return@post
            applyFilmographyOriginAfterMeasure(viewModel.state.value)
            // The second pass runs after the layout caused by the first pass's margin change, so
            // the origin is recomputed from the settled header bottom before the key is marked
            // applied.
            header.post {
                if (typographyLayoutPendingKey != layoutKey || isFinishing || isDestroyed) return@post
                applyFilmographyOriginAfterMeasure(viewModel.state.value)
                typographyLayoutPendingKey = null
                typographyLayoutAppliedKey = layoutKey
            }
        }
    }

    /**
     * Turns the measured header bottom, plus the content's top padding, into source units. The
     * layout metric returns the filmography origin for that bottom, and the top margin becomes the
     * origin minus the padding and the header bottom, at least sourcePx(24). At density 2 one
     * source unit is one pixel, so with 0 padding, a header bottom of 500 and a returned origin of
     * 560, the margin is 60.
     */
    private fun applyFilmographyOriginAfterMeasure(state: PersonDetailUiState) {
        if (isFinishing || isDestroyed || state.visualState == PersonDetailVisualState.Loading) return
        if (AppTypography.currentInterfaceScale() <= 1f) return
        if (header.height <= 0) return
        // 将真实布局边界折算到 source 坐标系。
        val headerBottomSourceY = pxToSource(content.paddingTop + header.bottom)
        val requiredOriginSourceY = PersonDetailLayoutMetrics.filmographyOriginYFromHeaderBottom(
            headerBottomSourceY = headerBottomSourceY,
            interfaceScale = 1f
        )
        val requiredOriginPx = sourcePx(requiredOriginSourceY.roundToInt())
        val contentTopInLinearBodyPx = requiredOriginPx - content.paddingTop
        val adjustedMarginPx = (contentTopInLinearBodyPx - header.bottom).coerceAtLeast(sourcePx(24))
        applyFilmographyMargin(adjustedMarginPx)
        filmographyOriginSourceY = requiredOriginSourceY.roundToInt()
        updateContentCanvasHeight(state)
    }

    /**
     * Both helpers reassign layoutParams only when the value changes, because each reassignment
     * requests a new layout.
     */
    private fun applyLayoutHeight(view: View, height: Int) {
        val params = view.layoutParams ?: return
        if (params.height == height) return
        params.height = height
        view.layoutParams = params
    }

    private fun applyFilmographyMargin(marginPx: Int) {
        val params = filmographySection.layoutParams as? LinearLayout.LayoutParams ?: return
        if (params.topMargin == marginPx) return
        params.topMargin = marginPx
        filmographySection.layoutParams = params
    }

    /**
     * showsMessage uses the same conditions under which renderFilmography shows a message line, so
     * the metric can reserve room for it. The resulting height is applied to all four backdrop
     * layers and to the content's minimum height, and only when it changed. The grid height is
     * recomputed only when the visible count changes.
     */
    private fun updateContentCanvasHeight(state: PersonDetailUiState) {
        val showsMessage = state.filmographyLoadFailed ||
            (state.visualState == PersonDetailVisualState.Loaded && state.totalFilteredCreditsCount == 0)
        val contentHeight = sourcePx(
            PersonDetailLayoutMetrics.contentHeight(
                visibleCreditCount = state.visibleCredits.size,
                filmographyOriginSourceY = filmographyOriginSourceY,
                filmographyShowsMessage = showsMessage,
                interfaceScale = 1f
            ).roundToInt()
        )
        if (contentHeight != renderedContentHeightPx) {
            renderedContentHeightPx = contentHeight
            listOf<View>(defaultBackdrop, backdrop, backdropDetail, backdropOverlay).forEach { view ->
                if (view.layoutParams.height != contentHeight) {
                    view.layoutParams = view.layoutParams.apply { height = contentHeight }
                }
            }
            content.minimumHeight = contentHeight
        }
        if (state.visibleCredits.size != renderedFilmographyCount) {
            renderedFilmographyCount = state.visibleCredits.size
            applyFilmographyGridHeight(state.visibleCredits.size)
        }
    }

    private fun applyFilmographyGridHeight(visibleCreditCount: Int) {
        val visibleHeight = PersonDetailLayoutMetrics.filmographyGridHeight(visibleCreditCount)
        // Zero credits give an explicit 0, since sourcePx would round up to 1.
        val contentHeight = if (visibleCreditCount <= 0) 0 else sourcePx(visibleHeight.roundToInt())
        applyLayoutHeight(filmography, contentHeight)
    }

    /**
     * Search is the default only for a Loaded favorite; every other case, including errors, starts
     * on favorite.
     */
    private fun defaultFocusTarget(state: PersonDetailUiState): View = when {
        state.visualState == PersonDetailVisualState.Loaded && state.isFavorite -> search
        else -> favorite
    }

    /**
     * Makes the target focusable in touch mode so requestFocus can succeed. It retries up to 20
     * more times at 50 ms intervals with the state captured on the first call, and the first
     * success marks initial focus as applied.
     */
    private fun requestInitialDefaultFocus(state: PersonDetailUiState, attempt: Int = 0) {
        if (state.visualState == PersonDetailVisualState.Loading) return
        val target = defaultFocusTarget(state)
        target.post {
            target.isFocusableInTouchMode = true
            if (target.requestFocus()) {
                initialFocusApplied = true
                return@post
            }
            if (attempt < 20) target.postDelayed({ requestInitialDefaultFocus(state, attempt + 1) }, 50)
        }
    }

    private fun pinFocusAfterRetry(target: View) {
        val generation = ++focusPinGeneration
        pinFocus(target, generation, frame = 1)
    }

    // 在后续若干动画帧内持续请求焦点，直到被更新的请求取代。
    private fun pinFocus(target: View, generation: Int, frame: Int) {
        // Starts at frame 1 and stops after FOCUS_PIN_FRAMES, so it asks for focus on four
        // consecutive animation frames unless a newer pin or finishing ends it.
        target.postOnAnimation {
            if (generation != focusPinGeneration || isFinishing || isDestroyed) return@postOnAnimation
            target.isFocusableInTouchMode = true
            target.requestFocus()
            initialFocusApplied = true
            if (frame < FOCUS_PIN_FRAMES) pinFocus(target, generation, frame + 1)
        }
    }

    /**
     * The target is computed once from the row and the base offset, then shifted and scaled by
     * visualSourcePx.
     */
    private fun pinScrollToFilmRow(row: Int) {
        val generation = ++scrollPinGeneration
        pinScroll(
            generation,
            visualSourcePx(PersonDetailLayoutMetrics.filmographyPinScrollSourceY(row, SECOND_ROW_SCROLL_Y_PX)),
            1
        )
    }

    /**
     * Re-applies the scroll on up to 18 animation frames. It stops early when a newer pin starts,
     * when the activity is finishing, or when focus is no longer on a grid card in row 1 or below.
     * The target is clamped to the scroll range.
     */
    private fun pinScroll(generation: Int, targetY: Int, frame: Int) {
        scroll.postOnAnimation {
            if (generation != scrollPinGeneration || isFinishing || isDestroyed) return@postOnAnimation
            val focused = currentFocus ?: return@postOnAnimation
            val focusedCard = filmography.findContainingItemView(focused) ?: return@postOnAnimation
            val adapterPosition = filmography.getChildAdapterPosition(focusedCard)
            if (adapterPosition < FILM_COLUMNS) return@postOnAnimation
            scroll.scrollTo(0, targetY.coerceIn(0, maxScrollY()))
            if (frame < SCROLL_PIN_FRAMES) pinScroll(generation, targetY, frame + 1)
        }
    }

    /**
     * The scroll range is the child height minus the viewport height, never negative.
     */
    private fun maxScrollY(): Int {
        val child = scroll.getChildAt(0) ?: return 0
        return (child.height - scroll.height).coerceAtLeast(0)
    }

    /**
     * An override route handler runs first and ends handling when it returns true. The account
     * menu is presented on the avatar. The other routes start search or item detail activities.
     * The AccountMenu branch in the when keeps it exhaustive, although that route has already
     * returned above.
     */
    internal fun handleRoute(route: PersonDetailRouteRequest) {
        if (runtimeDependencies?.routeHandler?.invoke(route) == true) return
        if (route == PersonDetailRouteRequest.AccountMenu) {
            accountOverlay.present(avatar)
            return
        }
        when (route) {
            is PersonDetailRouteRequest.Search -> startActivity(
                SearchActivity.intent(this, initialQuery = route.prefilledQuery, actorScope = route.scope == PersonDetailSearchScope.Actor)
            )
            is PersonDetailRouteRequest.SeriesDetail -> startActivity(ItemDetailActivity.seriesIntent(this, route.itemId))
            is PersonDetailRouteRequest.MovieDetail -> startActivity(ItemDetailActivity.movieIntent(this, route.itemId))
            PersonDetailRouteRequest.AccountMenu -> Unit
        }
    }

    /**
     * Truncates toward zero rather than rounding.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * One source unit equals density/2 pixels, rounded and at least 1. At density 2, 100 gives
     * 100; at density 1.5, 100 gives 75.
     */
    private fun sourcePx(sourceValue: Int): Int =
        (sourceValue * resources.displayMetrics.density / 2f)
            .roundToInt()
            .coerceAtLeast(1)

    /**
     * Inverse of sourcePx without rounding or a minimum.
     */
    private fun pxToSource(pixelValue: Int): Float =
        pixelValue * 2f / resources.displayMetrics.density

    /**
     * Shifts a source offset by how far the filmography origin has moved from its base, then
     * applies canvasScale. With density 2, origin 720, canvasScale 0.5 and value 300, this is
     * sourcePx(332) = 332, times 0.5 = 166.
     */
    private fun visualSourcePx(sourceValue: Int): Int =
        (sourcePx(
            sourceValue = sourceValue + filmographyOriginSourceY - FILMOGRAPHY_ORIGIN_BASE_SOURCE_Y
        ) * canvasScale)
            .roundToInt()
            .coerceAtLeast(1)

    private fun isConfirmKey(keyCode: Int) = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    /**
     * Lays out six columns but never scrolls itself. The grid's height is set explicitly from the
     * credit count so every row is laid out inside the outer ScrollView.
     */
    private class ExpandedFilmographyLayoutManager(
        context: Context,
        spanCount: Int
    ) : GridLayoutManager(context, spanCount) {
        override fun canScrollVertically(): Boolean = false

        // 滚动交由外层 ScrollView 处理，子项获得焦点时不滚动列表。
        override fun requestChildRectangleOnScreen(
            parent: RecyclerView,
            child: View,
            rect: Rect,
            immediate: Boolean,
            focusedChildVisible: Boolean
        ): Boolean = false
    }

    /**
     * Data-class equality decides whether a typography layout must be redone. The scale is stored
     * as raw float bits, so only an exact match counts as equal.
     */
    private data class TypographyLayoutKey(
        val scaleBits: Int,
        val viewportWidth: Int,
        val displayName: String,
        val biography: String,
        val knownFor: List<String>,
        val fieldError: String?,
        val filmographyLoadFailed: Boolean,
        val visualState: PersonDetailVisualState,
        val selectedFilter: PersonFilmographyFilter,
        val totalCreditCount: Int,
        val visibleCreditCount: Int
    )

    companion object {
        private const val EXTRA_PERSON_ID = "person_id"
        private const val EXTRA_FALLBACK_NAME = "fallback_name"
        /**
         * Used both for the grid's span count and for turning an adapter position into a row.
         */
        private const val FILM_COLUMNS = 6
        private const val SECOND_ROW_SCROLL_Y_PX = 828
        private const val FILMOGRAPHY_ORIGIN_BASE_SOURCE_Y = 688
        private const val FILM_FOCUS_MARGIN_DP = 8
        private const val FILTER_SCROLL_Y_PX = 300
        /**
         * Frame counts for the scroll pin and focus pin loops.
         */
        private const val SCROLL_PIN_FRAMES = 18
        private const val FOCUS_PIN_FRAMES = 4
        private const val FILM_FOCUS_SCROLL_DELAY_MS = 120L
        /**
         * The three states that show the error stage, route D-pad down to retry and allow retry
         * focus recovery.
         */
        private val ERROR_STATES = setOf(
            PersonDetailVisualState.ErrorAuth,
            PersonDetailVisualState.ErrorNotFound,
            PersonDetailVisualState.ErrorNetwork
        )

        /**
         * Builds the launch intent; a blank fallback name is left out so the activity reads it as
         * "".
         */
        fun intent(context: Context, personId: String, fallbackName: String = ""): Intent =
            Intent(context, PersonDetailActivity::class.java).apply {
                putExtra(EXTRA_PERSON_ID, personId)
                if (fallbackName.isNotBlank()) putExtra(EXTRA_FALLBACK_NAME, fallbackName)
            }
    }
}
