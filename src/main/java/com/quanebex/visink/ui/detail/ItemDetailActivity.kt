/*
 * Shows one movie or series as a D-pad-driven detail page. The activity reads the item id and kind
 * from its intent, builds an ItemDetailViewModel and, while started, re-renders the whole screen
 * from each ItemDetailUiState. render hands each state to hero, season/episode, cast, similar and
 * media-info helpers, and these remember their last source so adapters and chips rebuild only on
 * change. Focus is steered by hand: dispatchKeyEvent and the focus-above/below helpers move
 * between bands, and a rest-viewport lock keeps the page at its top with below-fold focus blocked
 * until Down is pressed. Route requests from the view model start the player or other screens, and
 * the track-sheet state drives a floating dialog anchored to the version, subtitle or audio
 * button.
 */
package com.quanebex.visink.ui.detail

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.DimenRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.ViewSizeResolver
import coil.util.CoilUtils
import com.quanebex.visink.MainActivity
import com.quanebex.visink.PlayerActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.detail.ItemDetailEpisode
import com.quanebex.visink.core.detail.ItemDetailEpisodeJumpRange
import com.quanebex.visink.core.detail.ItemDetailEpisodeJumpRanges
import com.quanebex.visink.core.detail.ItemDetailFocusTarget
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailMediaSource
import com.quanebex.visink.core.detail.ItemDetailPerson
import com.quanebex.visink.core.detail.ItemDetailResumePlacement
import com.quanebex.visink.core.detail.ItemDetailRouteRequest
import com.quanebex.visink.core.detail.ItemDetailSeason
import com.quanebex.visink.core.detail.ItemDetailSeriesCount
import com.quanebex.visink.core.detail.ItemDetailSummary
import com.quanebex.visink.core.detail.ItemDetailText
import com.quanebex.visink.core.detail.ItemDetailTrackKind
import com.quanebex.visink.core.detail.ItemDetailTrackSheet
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.core.media.MediaTechnicalDisplay
import com.quanebex.visink.core.person.PersonDetailOrigin
import com.quanebex.visink.core.person.PersonDetailOriginPolicy
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackEpisodeChainEntry
import com.quanebex.visink.core.player.PlaybackLaunchContract
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackReturnRefresh
import com.quanebex.visink.core.player.PlaybackSourceRoutes
import com.quanebex.visink.core.player.toLaunchDescriptor
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.CastAdapter
import com.quanebex.visink.ui.CastCard
import com.quanebex.visink.ui.DetailEpisodeAdapter
import com.quanebex.visink.ui.DetailEpisodeCard
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.artwork.AtmosphereScenes
import com.quanebex.visink.ui.artwork.loadBakedAtmosphere
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.common.SourceCanvasScalePolicy
import com.quanebex.visink.ui.common.StatusClockView
import com.quanebex.visink.ui.common.TitleLogoBinder
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.person.PersonDetailActivity
import com.quanebex.visink.ui.search.SearchActivity
import com.quanebex.visink.ui.typography.AppTypography
import com.quanebex.visink.ui.typography.InterfaceLayoutMetrics
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Activity hosting the item-detail D-pad page. */
class ItemDetailActivity : AppCompatActivity() {
    companion object {
        /**
         * Layout-provided ids for the first six season chips. obtainSeasonChip reuses them by list
         * position, so a seventh season gets a new TextView with a generated id instead of one of
         * these.
         */
        private val SEASON_IDS = intArrayOf(
            R.id.item_detail_season_0,
            R.id.item_detail_season_1,
            R.id.item_detail_season_2,
            R.id.item_detail_season_3,
            R.id.item_detail_season_4,
            R.id.item_detail_season_5,
        )

        /**
         * Id array handed to CastAdapter together with its "itemDetail.cast" prefix; six entries,
         * one per slot the adapter can address.
         */
        private val CAST_IDS = intArrayOf(
            R.id.item_detail_cast_0,
            R.id.item_detail_cast_1,
            R.id.item_detail_cast_2,
            R.id.item_detail_cast_3,
            R.id.item_detail_cast_4,
            R.id.item_detail_cast_5,
        )

        /**
         * Id array handed to DetailSimilarAdapter together with its "itemDetail.similar" prefix;
         * six entries.
         */
        private val SIMILAR_IDS = intArrayOf(
            R.id.item_detail_similar_0,
            R.id.item_detail_similar_1,
            R.id.item_detail_similar_2,
            R.id.item_detail_similar_3,
            R.id.item_detail_similar_4,
            R.id.item_detail_similar_5,
        )

        /**
         * Twelve focus ids for media-info items. wireDownFocus uses the first of them as the Down
         * target from the hero when media info is the only section below.
         */
        private val MEDIA_INFO_IDS = intArrayOf(
            R.id.item_detail_media_info_0,
            R.id.item_detail_media_info_1,
            R.id.item_detail_media_info_2,
            R.id.item_detail_media_info_3,
            R.id.item_detail_media_info_4,
            R.id.item_detail_media_info_5,
            R.id.item_detail_media_info_6,
            R.id.item_detail_media_info_7,
            R.id.item_detail_media_info_8,
            R.id.item_detail_media_info_9,
            R.id.item_detail_media_info_10,
            R.id.item_detail_media_info_11,
        )

        /**
         * Ids for the first six option rows of the track popup; rows past the sixth get
         * View.NO_ID.
         */
        private val TRACK_OPTION_IDS = intArrayOf(
            R.id.item_detail_track_option_0,
            R.id.item_detail_track_option_1,
            R.id.item_detail_track_option_2,
            R.id.item_detail_track_option_3,
            R.id.item_detail_track_option_4,
            R.id.item_detail_track_option_5,
        )

        /**
         * Visual states that replace the hero text with an error title and message and hide every
         * section. render, renderErrorBanner and the hero visibility check all test membership in
         * this set.
         */
        private val ERROR_STATES = setOf(
            ItemDetailVisualState.ErrorAuth,
            ItemDetailVisualState.ErrorNotFound,
            ItemDetailVisualState.ErrorNetwork,
        )

        /**
         * Must match the literal written by movieIntent; the kind lazy compares the extra against
         * it.
         */
        private const val KIND_MOVIE = "movie"

        private const val KIND_SERIES = "series"

        /**
         * Reference canvas width and height passed to SourceCanvasScalePolicy.transformScale; the
         * content is laid out at this size and scaled to fit the real root.
         */
        private const val DESIGN_WIDTH_PX = 1920f

        private const val DESIGN_HEIGHT_PX = 1080f

        /**
         * Intent extra keys read by the itemId and kind lazies below.
         */
        const val EXTRA_ITEM_ID = "item_detail_item_id"
        const val EXTRA_ITEM_TYPE = "item_detail_kind"

        /**
         * Writes "series" as the kind extra. Since any value other than "movie" resolves to
         * Series, this and a missing extra behave the same.
         */
        fun seriesIntent(context: Context, itemId: String): Intent =
            Intent(context, ItemDetailActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_ITEM_TYPE, "series")

        /**
         * Writes "movie", the only kind value that the kind lazy maps to ItemDetailKind.Movie.
         */
        fun movieIntent(context: Context, itemId: String): Intent =
            Intent(context, ItemDetailActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_ITEM_TYPE, "movie")
    }

    /**
     * Uses the application's runtime when the application context is a VisInkApplication, and
     * otherwise builds one with VisInkRuntime.create.
     */
    internal val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(applicationContext)
    }

    /**
     * Loaded again before each prefetch and player launch, so bitrate cap, direct-play and resume
     * settings are read at that moment.
     */
    private val playbackPreferencesGateway by lazy { runtime.playbackPreferences }

    /**
     * Assigned in onCreate from ItemDetailAcceptanceOverrides before anything touches viewModel.
     * When non-null it supplies the session identity and can supply the player intent factory, and
     * onResume skips its session-change recreate.
     */
    internal var runtimeDependencies: ItemDetailRuntimeDependencies? = null

    /**
     * A missing extra becomes an empty string, which onCreate treats as blank and finishes on.
     */
    private val itemId by lazy { intent.getStringExtra(EXTRA_ITEM_ID).orEmpty() }

    private val kind by lazy {
        // Only the exact "movie" value selects Movie; a missing or different value falls back to
        // Series.
        if (intent.getStringExtra(EXTRA_ITEM_TYPE) == KIND_MOVIE) ItemDetailKind.Movie else ItemDetailKind.Series
    }

    /**
     * The factory reads runtimeDependencies when the view model is first accessed, so nothing may
     * touch viewModel before onCreate assigns that field.
     */
    internal val viewModel: ItemDetailViewModel by viewModels {
        ItemDetailViewModel.Factory(runtime, itemId, kind, runtimeDependencies)
    }

    private lateinit var detailScroll: ItemDetailScrollView

    private lateinit var content: LinearLayout

    private lateinit var root: FrameLayout

    private lateinit var hero: View

    internal lateinit var backdrop: ItemDetailTopCropImageView

    private lateinit var heroBackdropFrame: ItemDetailBackdropFrameLayout

    /**
     * Key of the last backdrop request. Together with backdropRequestBound it short-circuits
     * repeated binds of the same URL and size.
     */
    private var backdropRequestKey: String? = null

    /**
     * Cleared by the request listener on error or cancel, so the next bindBackdropIfNeeded call
     * with the same key loads again.
     */
    private var backdropRequestBound = false

    private lateinit var atmosphere: ImageView

    /**
     * Same pair as the backdrop fields, for the blurred atmosphere layer; on error or cancel the
     * bound flag is cleared so a later call retries.
     */
    internal var atmosphereRequestKey: String? = null

    internal var atmosphereRequestBound = false

    private lateinit var logo: ImageView

    private lateinit var status: TextView

    private lateinit var clock: StatusClockView

    private lateinit var avatar: TopNavAvatarView

    private lateinit var primary: TextView

    /** Hero action that regains focus after an episode update when no season chip holds it. */
    private var pinnedHeroAction: View? = null

    private lateinit var actionFocusHalo: ItemDetailFocusHaloView

    private lateinit var accountOverlay: AccountMenuOverlayView

    private lateinit var title: TextView

    private lateinit var meta: TextView

    private lateinit var audio: TextView

    private lateinit var subtitle: TextView

    private lateinit var version: TextView

    private lateinit var overview: TextView

    private lateinit var favorite: TextView

    private lateinit var restart: TextView

    private lateinit var watched: TextView

    private lateinit var search: TextView

    private lateinit var breadcrumb: TextView

    private lateinit var errorBanner: LinearLayout

    private lateinit var errorBannerMessage: TextView

    private lateinit var errorBannerRetry: TextView

    private lateinit var heroSkeleton: View

    private lateinit var sectionsSkeleton: View

    /**
     * Held so the pulse is started once, reused while running and cancelled when the skeleton
     * hides or the activity is destroyed.
     */
    private var sectionsSkeletonAnimator: ObjectAnimator? = null

    private lateinit var progressRow: View

    private lateinit var progressLabel: TextView

    private lateinit var progressBar: ProgressBar

    private lateinit var seasonSection: View

    private lateinit var seasonChipRow: LinearLayout

    private lateinit var seasonChipScroll: HorizontalScrollView

    private lateinit var seasonSummary: TextView

    private lateinit var episodeRangeRow: LinearLayout

    private lateinit var episodeRangeScroll: HorizontalScrollView

    private lateinit var episodeRow: RecyclerView

    private lateinit var mediaInfoSection: View

    private lateinit var mediaInfoSubtitle: TextView

    private lateinit var mediaInfoRow: RecyclerView

    private lateinit var castSection: View

    private lateinit var castEmpty: TextView

    private lateinit var castRow: RecyclerView

    private lateinit var similarSection: View

    private lateinit var similarSubtitle: TextView

    private lateinit var similarEmpty: TextView

    private lateinit var similarRow: RecyclerView

    /**
     * The dialog currently showing the track options, or null when no popup is open.
     */
    private var trackPopup: AppCompatDialog? = null

    /**
     * Kind of the open popup. syncTrackPopup uses it to leave a popup of the same kind untouched
     * and to pick the button that regains focus on close.
     */
    private var trackPopupKind: ItemDetailTrackKind? = null

    /**
     * Raised around dismiss calls made by this class, so the dialog's dismiss listener does not
     * ask the view model to close the sheet a second time.
     */
    private var dismissingTrackPopup = false

    /**
     * Keeps at most one delayed attach retry queued while the popup anchor is not yet attached.
     */
    private var trackPopupAttachRetryPending = false

    /** Season chips keyed by [ItemDetailSeason.index]. */
    private val seasonViews = linkedMapOf<Int, TextView>()

    /** Season chips created beyond [SEASON_IDS]; removed from the season row on rebuild. */
    private val extraSeasonChips = mutableListOf<TextView>()

    /**
     * Range chips keyed by their range's startIndex, kept in jump-range order so values.first() is
     * the leftmost chip.
     */
    private val episodeRangeViews = linkedMapOf<Int, TextView>()

    /** Season identities bound to [seasonViews]; chips rebuild only when these change. */
    private var renderedSeasonIds: List<String>? = null

    /**
     * Id and episode-index pairs of the episode list the range chips were built from; a different
     * list rebuilds the chips.
     */
    private var renderedEpisodeRangeKey: List<Pair<String?, Int>>? = null

    /**
     * Ranges made from the current episode list; looked up by startIndex from the chip map and by
     * contains() for a focused episode position.
     */
    private var episodeJumpRanges = emptyList<ItemDetailEpisodeJumpRange>()

    /**
     * Inputs the media-info panels were last built from; panels are rebuilt only when this key
     * changes.
     */
    private var renderedMediaInfoKey: MediaInfoRenderKey? = null

    private var renderedMediaInfoPanels = emptyList<ItemDetailMediaInfoPanel>()

    /** Episode cards last submitted to the episode adapter. */
    private var renderedEpisodeCards: List<DetailEpisodeCard>? = null

    /** Episode list the current adapter contents were built from. */
    private var renderedEpisodeSource: List<ItemDetailEpisode>? = null

    private lateinit var episodeAdapter: DetailEpisodeAdapter

    private lateinit var mediaInfoAdapter: ItemDetailMediaInfoAdapter

    /**
     * Identity key of the episode list already scrolled to its resume position, so later renders
     * of the same list do not scroll it again.
     */
    private var scrolledEpisodesKey: String? = null

    /**
     * Position in state.episodes that decides which range chip shows as selected; updated on
     * episode focus, range activation and range rebuild.
     */
    private var activeEpisodeIndex = 0

    private var renderedPeopleSource: List<ItemDetailPerson>? = null

    private var renderedPeopleCards = emptyList<CastCard>()

    private lateinit var castAdapter: CastAdapter

    private var renderedSimilarSource: List<ItemDetailSummary>? = null

    private var renderedSimilarCards = emptyList<DetailSimilarCard>()

    private lateinit var similarAdapter: DetailSimilarAdapter

    /**
     * Focus target captured before another screen starts; onResume restores it once and clears it.
     */
    private var pendingReturnFocus: ItemDetailFocusTarget? = null

    /**
     * Set on the first render that has a loaded item, so initial focus is applied only once per
     * activity instance.
     */
    private var initialFocusApplied = false

    /**
     * Id of the last item or episode warmed for playback, so repeated renders do not warm the same
     * target again.
     */
    private var prefetchedPlayTargetId: String? = null

    /**
     * Stays 1 until the posted layout step measures the root, then holds the content scale used
     * for backdrop offset and scroll conversion.
     */
    private var canvasScale: Float = 1f
    /**
     * Last URLs requested, kept so a size change or the first scale computation can re-bind the
     * images with new keys.
     */
    private var latestBackdropUrl: String? = null
    private var latestAtmosphereUrl: String? = null

    /**
     * Identity the page was opened with; onResume compares it with the runtime's current identity.
     */
    private var sessionIdentity: ProviderSessionIdentity? = null

    /**
     * A selected primary page in the result cancels the overlay's own focus restore first. The
     * callback given to consumeSettingsPrimaryResult puts focus on the avatar on the next frame.
     */
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (MainActivity.selectedPrimaryPage(result.data) != null) {
            accountOverlay.cancelExternalRouteFocusRestore()
        }
        AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) {
            avatar.post { avatar.requestFocus() }
        }
    }

    /**
     * A missing result or extra counts as false, and PlaybackReturnRefresh decides whether that
     * flag calls for reloading the view model.
     */
    private val playerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val progressMayHaveChanged =
            result.data?.getBooleanExtra("visink.playback_progress_may_have_changed", false) == true
        if (PlaybackReturnRefresh.shouldRefresh(progressMayHaveChanged)) {
            viewModel.refresh()
        }
    }

    /**
     * The order is required. The blank-id and session checks return before setContentView, so no
     * views are bound on those paths. runtimeDependencies is set before viewModel is touched,
     * views are bound before layout, rows and actions use them, and state observation starts last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (itemId.isBlank()) {
            // 缺少 item id 时直接结束页面。
            finish()
            return
        }
        val dependencies = ItemDetailAcceptanceOverrides.resolveOrNull(intent)
        runtimeDependencies = dependencies
        // An override's session identity wins over the runtime's current one; when both are null
        // the session-expired flow runs and no content view is set.
        val resolvedSessionIdentity = dependencies?.sessionIdentity ?: runtime.currentSessionIdentity()
        if (resolvedSessionIdentity == null) {
            AndroidRootNavigator.sessionExpired(this)
            return
        }
        sessionIdentity = resolvedSessionIdentity
        setContentView(R.layout.activity_item_detail)
        bindViews()
        configureCurrentRuntimeLayout()
        setupRows()
        setupActions()
        setupBackHandling()
        setupAccountOverlay()
        observeState()
    }

    /**
     * Without overrides, a session identity that changed since onCreate is handed to
     * recreateIfSessionChanged; when it returns true, focus restoration is skipped.
     */
    override fun onResume() {
        super.onResume()
        val identity = sessionIdentity
        if (
            runtimeDependencies == null &&
            identity != null &&
            AndroidRootNavigator.recreateIfSessionChanged(
                this,
                identity,
                runtime.currentSessionIdentity()
            )
        ) {
            return
        }
        // The target is cleared before use, so it is applied only on the first resume after a
        // launch.
        pendingReturnFocus?.let {
            pendingReturnFocus = null
            requestFocusTarget(it)
        }
    }

    override fun onDestroy() {
        // Stop the skeleton animation and close the track popup before the activity goes away.
        sectionsSkeletonAnimator?.cancel()
        sectionsSkeletonAnimator = null
        dismissingTrackPopup = true
        trackPopup?.dismiss()
        trackPopup = null
        dismissingTrackPopup = false
        super.onDestroy()
    }

    // Moves D-pad focus between the hero actions, season and range tabs, episodes, cast,
    // similar and media info rows.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the account overlay is presented every key goes to normal dispatch, and only
        // key-down events are intercepted below.
        if (AccountMenuOverlayView.isPresented(this)) return super.dispatchKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        if (
            event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        ) {
            // Any D-pad move releases a pinned hero action, so the global focus listener stops
            // pulling focus back to favorite or watched.
            pinnedHeroAction = null
        }

        val focus = currentFocus
        if (
            (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
            focus != null
        ) {
            // Left and right inside the episode row move by exactly one adapter position and
            // always consume the key, even at the ends. For example, Left on position 0 computes
            // -1, which is out of range, so focus stays put instead of leaving the row sideways.
            if (focus.isDescendantOf(episodeRow)) {
                // A focused view outside any holder yields NO_POSITION and falls through to the
                // checks below.
                val position = episodeRow.findContainingViewHolder(currentFocus ?: return super.dispatchKeyEvent(event))
                    ?.bindingAdapterPosition
                    ?: RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION) {
                    val target = if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        position + 1
                    } else {
                        position - 1
                    }
                    if (target in 0 until episodeAdapter.itemCount) {
                        requestEpisodeFocus(target)
                    }
                    return true
                }
            }
        }

        // The same one-step rule applies to the cast, similar and media-info rows.
        // requestRecyclerFocus scrolls the row before focusing, so an off-screen neighbour is
        // reached as well.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            val row = when {
                focus == null -> null
                focus.isDescendantOf(castRow) -> castRow
                focus.isDescendantOf(similarRow) -> similarRow
                focus.isDescendantOf(mediaInfoRow) -> mediaInfoRow
                else -> null
            }
            if (row != null && focus != null) {
                val position = row.findContainingViewHolder(focus)?.bindingAdapterPosition
                    ?: RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION) {
                    val target = if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        position + 1
                    } else {
                        position - 1
                    }
                    if (target in 0 until (row.adapter?.itemCount ?: 0)) {
                        requestRecyclerFocus(row, target)
                    }
                    return true
                }
            }
        }

        // Down from a hero action first unlocks the rest viewport so below-fold children can take
        // focus. If nothing below can be focused, the lock is put back and default handling runs.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (focus != null && heroActions().contains(focus)) {
                unlockDetailRestViewport()
                if (focusFirstContent()) return true
                lockDetailRestViewport()
                return super.dispatchKeyEvent(event)
            }

            // Down on a range chip activates that range, moving focus to its first episode; if the
            // chip's start index matches no range, the key is still consumed.
            if (focus != null && episodeRangeViews.values.contains(focus)) {
                val startIndex = episodeRangeViews.entries.firstOrNull { entry -> entry.value === focus }
                    ?.key
                if (startIndex != null) {
                    episodeJumpRanges.firstOrNull { range -> range.startIndex == startIndex }
                        ?.let { activateEpisodeRange(it) }
                    return true
                }
                return super.dispatchKeyEvent(event)
            }

            // Down from episodes tries cast, then similar, then media info. From cast it tries
            // similar, then media info. From similar it tries only media info; otherwise default
            // handling runs.
            if (focus != null && focus.isDescendantOf(episodeRow)) {
                if (focusBelowEpisodes()) return true
                return super.dispatchKeyEvent(event)
            }
            if (focus != null && focus.isDescendantOf(castRow)) {
                if (focusBelowCast()) return true
                return super.dispatchKeyEvent(event)
            }
            if (focus != null && focus.isDescendantOf(similarRow) && focusMediaInfo()) {
                return true
            }
        }

        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up from any season chip always returns to the primary action and relocks the page at
            // its top.
            if (focus != null && seasonViews.values.contains(focus)) {
                restoreHeroRestFocus()
                return true
            }

            // Up from an episode goes to the range chip whose range holds it, else to the selected
            // season chip, else back to the hero.
            if (focus != null && focus.isDescendantOf(episodeRow)) {
                val position = episodeRow.findContainingViewHolder(focus)
                    ?.bindingAdapterPosition
                    ?: RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION && focusAboveEpisode(position)) {
                    return true
                }
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && episodeRangeViews.values.contains(focus)) {
                if (focusAboveEpisodeRanges()) return true
                return super.dispatchKeyEvent(event)
            }

            // Up from media info tries similar, cast, episodes and finally the hero. From similar
            // it tries cast, episodes, then the hero. From cast it tries episodes only for series
            // before the hero.
            if (focus != null && focus.isDescendantOf(mediaInfoRow)) {
                if (focusAboveMediaInfo()) return true
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && focus.isDescendantOf(similarRow)) {
                if (focusAboveSimilar()) return true
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && focus.isDescendantOf(castRow) && focusAboveCast()) {
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Assigns every lateinit view field, so it must run before any setup or render step reads
     * them.
     */
    private fun bindViews() {
        root = findViewById(R.id.detail_root)
        detailScroll = findViewById(R.id.detail_scroll)
        content = findViewById(R.id.item_detail_content)
        heroBackdropFrame = findViewById(R.id.item_detail_hero_backdrop_frame)
        actionFocusHalo = findViewById(R.id.item_detail_action_focus_halo)
        backdrop = findViewById(R.id.detail_backdrop)
        atmosphere = findViewById(R.id.item_detail_atmosphere)
        breadcrumb = findViewById(R.id.detail_breadcrumb)
        clock = findViewById(R.id.item_detail_clock)
        hero = findViewById(R.id.detail_standard_container)
        title = findViewById(R.id.detail_title)
        meta = findViewById(R.id.detail_meta)
        overview = findViewById(R.id.detail_overview)
        primary = findViewById(R.id.detail_action_primary)
        version = findViewById(R.id.item_detail_action_version)
        subtitle = findViewById(R.id.item_detail_action_subtitle)
        audio = findViewById(R.id.item_detail_action_audio)
        restart = findViewById(R.id.detail_action_replay)
        favorite = findViewById(R.id.detail_icon_favorite)
        watched = findViewById(R.id.detail_icon_played)
        search = findViewById(R.id.detail_icon_more)
        progressRow = findViewById(R.id.detail_progress_row)
        progressBar = findViewById(R.id.detail_progress_bar)
        progressLabel = findViewById(R.id.detail_progress_label)
        status = findViewById(R.id.detail_status)
        seasonSection = findViewById(R.id.detail_season_section)
        seasonChipScroll = findViewById(R.id.item_detail_season_chip_scroll)
        seasonChipRow = findViewById(R.id.detail_season_chip_row)
        sectionsSkeleton = findViewById(R.id.item_detail_sections_skeleton)
        seasonSummary = findViewById(R.id.detail_season_summary)
        episodeRangeScroll = findViewById(R.id.item_detail_episode_range_scroll)
        episodeRangeRow = findViewById(R.id.item_detail_episode_range_row)
        episodeRow = findViewById(R.id.detail_episode_recycler)
        castSection = findViewById(R.id.detail_cast_section)
        castRow = findViewById(R.id.detail_cast_recycler)
        castEmpty = findViewById(R.id.detail_cast_empty)
        similarSection = findViewById(R.id.detail_related_section)
        similarSubtitle = findViewById(R.id.detail_section_similar_subtitle)
        similarRow = findViewById(R.id.detail_similar_recycler)
        similarEmpty = findViewById(R.id.detail_similar_empty)
        mediaInfoSection = findViewById(R.id.item_detail_media_info_section)
        mediaInfoSubtitle = findViewById(R.id.item_detail_media_info_subtitle)
        mediaInfoRow = findViewById(R.id.item_detail_media_info_recycler)
        heroSkeleton = findViewById(R.id.item_detail_hero_skeleton)
        avatar = findViewById(R.id.item_detail_avatar)
        logo = findViewById(R.id.item_detail_logo)
        errorBanner = findViewById(R.id.item_detail_error_banner)
        errorBannerMessage = findViewById(R.id.item_detail_error_message)
        errorBannerRetry = findViewById(R.id.item_detail_error_retry)
        // The banner's Retry reloads through the view model.
        errorBannerRetry.setOnClickListener { viewModel.retry() }
        // Re-bind the image when its view changes size.
        val layoutListener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return@OnLayoutChangeListener
            // Pure moves return early; only a width or height change re-binds, because the request
            // keys include the view size.
            when (view) {
                backdrop -> bindBackdropIfNeeded(latestBackdropUrl)
                atmosphere -> bindAtmosphereIfNeeded(latestAtmosphereUrl)
            }
        }
        backdrop.addOnLayoutChangeListener(layoutListener)
        atmosphere.addOnLayoutChangeListener(layoutListener)
    }

    /**
     * The scale is computed in a post because root has no size until it is laid out. Content is
     * scaled from its top-left corner, then both images are re-bound so their request keys pick up
     * the measured size and scale.
     */
    private fun configureCurrentRuntimeLayout() {
        root.post {
            canvasScale = SourceCanvasScalePolicy.transformScale(
                root.width,
                root.height,
                resources.displayMetrics.density,
                DESIGN_WIDTH_PX,
                DESIGN_HEIGHT_PX
            )
            content.pivotX = 0f
            content.pivotY = 0f
            content.scaleX = canvasScale
            content.scaleY = canvasScale
            bindBackdropIfNeeded(latestBackdropUrl)
            bindAtmosphereIfNeeded(latestAtmosphereUrl)
        }

        // Visual fixtures pin the clock to an extra's text or a fixed per-kind value; normal runs
        // clear the override.
        if (ItemDetailAcceptanceOverrides.isVisualFixture(intent)) {
            clock.setOverrideText(intent.getStringExtra("item_detail_clock_text") ?: if (kind == ItemDetailKind.Series) "21:55" else "22:08")
        } else {
            clock.setOverrideText(null)
        }
        avatar.bind(sessionIdentity)
        search.contentDescription = getString(R.string.item_detail_search)
        detailScroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            // Keep the page pinned to the top while the rest viewport is locked.
            if (detailScroll.restViewportLocked) {
                if (!detailScroll.isPageScrollRunning && scrollY != 0) {
                    detailScroll.scrollPageTo(0)
                }
            }
            // The backdrop frame sits outside the scaled content, so the page scroll is converted
            // to screen pixels; for example, scrollY 100 at scale 0.5 shifts it by -50.
            heroBackdropFrame.translationY = -detailScroll.scrollY * canvasScale
            // The halo tracks a visible focused hero action while the page scrolls and hides for
            // any other focus.
            val focused = currentFocus
            if (focused != null && focused in heroActions() && focused.visibility == View.VISIBLE) {
                actionFocusHalo.showFor(focused)
            } else {
                actionFocusHalo.hide()
            }
        }
        // Per-kind tweaks: movie overviews are squeezed slightly more, the movie progress bar
        // drops half a dp, and the meta width comes from a kind-specific dimen.
        overview.textScaleX = if (kind == ItemDetailKind.Movie) 0.94f else 0.99f
        progressBar.translationY = if (kind == ItemDetailKind.Movie) resources.displayMetrics.density * 0.5f else 0f
        meta.layoutParams = meta.layoutParams.apply {
            width = dimen(
                if (kind == ItemDetailKind.Movie) R.dimen.item_detail_meta_width_movie
                else R.dimen.item_detail_meta_width
            )
        }
    }

    /**
     * Each click handler maps its card back to an index in the current view-model state by id; a
     * card that is no longer present gives -1 and is ignored.
     */
    private fun setupRows() {
        episodeAdapter = DetailEpisodeAdapter(
            onClick = { card -> viewModel.selectEpisode(card.id) },
            onFocus = { card ->
                if (pinnedHeroAction == null) {
                    viewModel.rememberEpisodeFocus(card.id)
                    val index = viewModel.state.value.episodes.indexOfFirst { it.id == card.id }
                    if (index >= 0) {
                        activeEpisodeIndex = index
                        updateEpisodeRangeSelection()
                    }
                }
            },
        )
        episodeRow.apply {
            layoutManager = LinearLayoutManager(
                this@ItemDetailActivity,
                LinearLayoutManager.HORIZONTAL,
                false,
            )
            adapter = episodeAdapter
            setHasFixedSize(true)
        }
        // Cast selection is by index into item.people; a null item or missing person falls back to
        // -1 and does nothing.
        castAdapter = CastAdapter(CAST_IDS, "itemDetail.cast", onClick = { member ->
            val index = viewModel.state.value.item?.people?.indexOfFirst { it.id == member.id } ?: -1
            if (index >= 0) viewModel.selectCast(index)
        })
        castRow.apply {
            layoutManager = LinearLayoutManager(this@ItemDetailActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = castAdapter
            applyCastTypographyMetrics()
        }
        similarAdapter = DetailSimilarAdapter(SIMILAR_IDS, "itemDetail.similar", onClick = { card ->
            val index = viewModel.state.value.similarItems.indexOfFirst { it.id == card.id }
            if (index >= 0) viewModel.selectSimilar(index)
        })
        similarRow.apply {
            layoutManager = LinearLayoutManager(this@ItemDetailActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = similarAdapter
            applySimilarTypographyMetrics()
        }
        // Media-info selection passes the chip's own selection value straight to the view model;
        // focus changes are ignored.
        mediaInfoAdapter = ItemDetailMediaInfoAdapter(
            focusIds = MEDIA_INFO_IDS,
            onSelect = { chip -> viewModel.selectMediaInfo(chip.selection) },
            onFocus = {},
        )
        mediaInfoRow.apply {
            layoutManager = LinearLayoutManager(this@ItemDetailActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = mediaInfoAdapter
        }
        // Below-fold sections start with descendant focus blocked, so the page opens with focus
        // confined to the hero.
        setBelowFoldFocusBlocked(true)
    }

    /**
     * Moves every hero action into the action row in heroActions order, so the row reads primary,
     * restart, version, subtitle, audio, favorite, watched, search whatever the layout placed
     * them.
     */
    private fun setupActions() {
        val actionRow = findViewById<LinearLayout>(R.id.detail_action_row)
        (actionRow.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.WRAP_CONTENT
            topMargin = dimen(
                if (kind == ItemDetailKind.Movie) R.dimen.item_detail_actions_top_movie
                else R.dimen.item_detail_actions_top,
            )
            actionRow.layoutParams = this
        }
        // Movies use a separate action background for primary and restart, and a different primary
        // end padding.
        if (kind == ItemDetailKind.Movie) {
            primary.background = androidx.appcompat.content.res.AppCompatResources.getDrawable(
                this,
                R.drawable.item_detail_action_background_movie,
            )
            restart.background = androidx.appcompat.content.res.AppCompatResources.getDrawable(
                this,
                R.drawable.item_detail_action_background_movie,
            )
            primary.setPaddingRelative(
                dimen(R.dimen.item_detail_primary_padding_start),
                primary.paddingTop,
                dimen(R.dimen.item_detail_primary_padding_end_movie),
                primary.paddingBottom,
            )
        }

        val actions = heroActions()

        actions.forEachIndexed { index, button ->
            (button.parent as? ViewGroup)?.removeView(button)
            val params = button.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.item_detail_action_size))
            // The first action gets no start margin, the second gets the action gap plus a
            // compensation dimen, and every later one gets just the gap.
            params.marginStart = when (index) {
                0 -> 0
                else -> dimen(R.dimen.item_detail_action_gap) + if (index == 1) dimen(R.dimen.item_detail_primary_focus_gap_compensation) else 0
            }
            button.layoutParams = params
            actionRow.addView(button)
        }
        restart.text = getString(R.string.item_detail_restart)
        restart.contentDescription = getString(R.string.item_detail_restart)
        favorite.contentDescription = getString(R.string.item_detail_favorite)
        watched.contentDescription = getString(R.string.item_detail_watched)
        // Primary doubles as Retry during a network error and does nothing during a refresh load.
        primary.setOnClickListener {
            when (viewModel.state.value.visualState) {
                ItemDetailVisualState.ErrorNetwork -> viewModel.retry()
                ItemDetailVisualState.RefreshLoading -> Unit
                else -> viewModel.selectPrimary()
            }
        }
        version.setOnClickListener { viewModel.openTrackSheet(ItemDetailTrackKind.Version) }
        subtitle.setOnClickListener { viewModel.openTrackSheet(ItemDetailTrackKind.Subtitle) }
        audio.setOnClickListener { viewModel.openTrackSheet(ItemDetailTrackKind.Audio) }
        // Restart is ignored during a refresh load, in step with the dimmed alpha set by
        // renderActions.
        restart.setOnClickListener {
            if (viewModel.state.value.visualState != ItemDetailVisualState.RefreshLoading) {
                viewModel.selectRestart()
            }
        }
        // Favorite and watched pin themselves before toggling, so the renders after the state
        // change bring focus back to them.
        favorite.setOnClickListener {
            pinHeroAction(favorite)
            viewModel.toggleFavorite()
        }
        watched.setOnClickListener {
            pinHeroAction(watched)
            viewModel.toggleWatched()
        }
        search.setOnClickListener { viewModel.selectSearch() }
        wireHorizontalFocus(actions)
        // When focus lands outside the hero while an action is pinned, focus is pulled back on the
        // next frame. This happens only if the action is still the pinned one, shown, focusable
        // and not already focused.
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused ->
            val pinnedAction = pinnedHeroAction
            if (pinnedAction != null && focused != pinnedAction && focused != null && focused !in heroActions()) {
                pinnedAction.post {
                    if (
                        pinnedHeroAction === pinnedAction &&
                        pinnedAction.isShown &&
                        pinnedAction.isFocusable &&
                        !pinnedAction.hasFocus()
                    ) {
                        pinnedAction.requestFocus()
                    }
                }
            }
            // The halo follows a visible hero action; it stays put while an action is pinned.
            if (focused != null && focused in heroActions() && focused.visibility == View.VISIBLE) {
                actionFocusHalo.showFor(focused)
            } else if (pinnedHeroAction == null) {
                actionFocusHalo.hide()
            }
        }
    }

    /**
     * Explicit horizontal D-pad focus chain for the detail hero row.
     */
    private fun wireHorizontalFocus(views: List<View>) {
        // Only visible, enabled, focusable views join the chain, and the others lose their left
        // and right links. The ends link to themselves: with visible A, B, C, A's left is A and
        // C's right is C, so focus stops at the row edges.
        val visible = views.filter { it.visibility == View.VISIBLE && it.isEnabled && it.isFocusable }
        views.forEach { view ->
            if (view !in visible) {
                view.nextFocusLeftId = View.NO_ID
                view.nextFocusRightId = View.NO_ID
            }
        }
        if (visible.isEmpty()) return
        visible.forEachIndexed { index, view ->
            view.nextFocusLeftId = visible[(index - 1).coerceAtLeast(0)].id
            view.nextFocusRightId = visible[(index + 1).coerceAtMost(visible.lastIndex)].id
        }
    }

    private fun setupBackHandling() {
        // The callback is always enabled, so Back is consumed here; only a non-null handleBack
        // result leads to an action, closing the popup.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A non-null target means a track popup has to be dismissed.
                this@ItemDetailActivity.viewModel.handleBack()?.let(::dismissTrackPopup)
            }
        })
    }

    private fun setupAccountOverlay() {
        // Sign-out confirmation calls signOut, and the settings entry starts the settings screen
        // through settingsLauncher so its result can be consumed.
        accountOverlay = AccountMenuOverlayView.install(
            activity = this,
            anchor = avatar,
            sessionIdentityProvider = { sessionIdentity },
            onSettings = { settingsLauncher.launch(MainActivity.createSettingsIntent(this)) },
            onConfirmSignOut = ::signOut,
        )
        // Clicks and the confirm keys (center, enter, numpad enter) go through selectAvatar, and
        // the overlay opens only when the view model routes AccountMenu.
        avatar.setOnClickListener { viewModel.selectAvatar() }
        avatar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode.isConfirmKey()) {
                viewModel.selectAvatar()
                true
            } else {
                false
            }
        }
    }

    /**
     * Clears the session in a lifecycle coroutine before handing navigation to
     * AndroidRootNavigator; the flag is passed straight to clearSession.
     */
    internal fun signOut(clearRecentServers: Boolean) {
        lifecycleScope.launch {
            runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers)
            AndroidRootNavigator.signedOut(this@ItemDetailActivity)
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Observation is cancelled below STARTED and restarted on each return, so render runs
            // only while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeItemDetailState()
            }
        }
    }

    /**
     * Builds the screen from one state snapshot. The pinned or focused hero action is captured
     * first, because the visibility and focus-chain changes below can move focus; it is restored
     * near the end.
     */
    internal fun render(state: ItemDetailUiState) {
        val preservedHeroAction = pinnedHeroAction ?: currentFocus?.takeIf { it in heroActions() }
        val item = state.item
        // Skeleton visibility for the hero and the sections is decided by
        // ItemDetailLoadingPresentation from the visual state alone.
        val showSkeleton = ItemDetailLoadingPresentation.showHeroSkeleton(state.visualState)
        heroSkeleton.visibility = if (showSkeleton) View.VISIBLE else View.GONE
        renderSectionsSkeleton(ItemDetailLoadingPresentation.showSectionsSkeleton(state.visualState))
        renderErrorBanner(state)
        // A blank URL becomes null, which clears both images. The same backdrop URL feeds the
        // atmosphere layer and the backdrop.
        val backdropUrl = item?.backdropArtwork?.url?.takeIf { it.isNotBlank() }
        bindAtmosphereIfNeeded(backdropUrl)
        bindBackdropIfNeeded(backdropUrl)
        if (item != null) {
            // Called on every render that has an item; prefetchPlaybackForItem drops repeats of
            // the same target itself.
            prefetchPlaybackForItem(state)
            title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(
                    when (state.kind) {
                        ItemDetailKind.Series -> R.dimen.item_detail_title_text_size_series
                        else -> R.dimen.item_detail_title_text_size_movie
                    },
                ),
            )
            overview.layoutParams = overview.layoutParams.apply {
                width = dimen(
                    when (state.kind) {
                        ItemDetailKind.Series -> R.dimen.item_detail_overview_width_series
                        else -> R.dimen.item_detail_overview_width_movie
                    },
                )
            }
            breadcrumb.text = when (state.kind) {
                ItemDetailKind.Series -> getString(R.string.item_detail_breadcrumb_series, item.title)
                else -> getString(R.string.item_detail_breadcrumb_movie, item.title)
            }
            renderTitle(item.title, item.logoArtwork)
            AppTypography.applyTo(title)
            meta.text = buildMeta(state)
            overview.text = ItemDetailText.normalizedOverview(item.overview)
                ?: getString(R.string.detail_no_overview)
            renderProgress(state)
            renderActions(state)
            renderSeasons(state)
            renderPeople(state)
            renderSimilar(state)
            renderMediaInfo(state)
            wireDownFocus(state)
        } else if (state.visualState in ERROR_STATES) {
            breadcrumb.text = getString(R.string.item_detail_breadcrumb_error)
            renderTitle(errorTitle(state.visualState), null)
            meta.text = ""
            overview.text = errorMessage(state.visualState)
            progressRow.visibility = View.GONE
            renderErrorActions(state)
            seasonSection.visibility = View.GONE
            episodeRangeScroll.visibility = View.GONE
            episodeRow.visibility = View.GONE
            castSection.visibility = View.GONE
            similarSection.visibility = View.GONE
            mediaInfoSection.visibility = View.GONE
        }
        hero.visibility = if (item != null || state.visualState in ERROR_STATES) View.VISIBLE else View.GONE
        status.visibility = if (state.fieldError.isNullOrBlank()) View.GONE else View.VISIBLE
        status.text = state.fieldError.orEmpty()
        syncTrackPopup(state)
        restoreHeroActionFocus(preservedHeroAction)
        // Initial focus is applied once, on the first render that has an item and is past Idle and
        // ColdLoading. A fixture target wins; otherwise primary is focused and the rest of render
        // is skipped.
        val firstLoadedRender = !initialFocusApplied &&
            item != null &&
            state.visualState != ItemDetailVisualState.Idle &&
            state.visualState != ItemDetailVisualState.ColdLoading
        if (firstLoadedRender) {
            initialFocusApplied = true
            if (requestVisualFixtureInitialFocus() == null) {
                requestInitialPrimaryFocus()
                return
            }
        } else if (detailScroll.restViewportLocked) {
            // While the resting viewport is locked, keep the page at the top with focus in the hero.
            if (!detailScroll.isPageScrollRunning) {
                if (detailScroll.scrollY != 0) detailScroll.scrollPageTo(0)
                val focused = currentFocus
                // Focus already on a traversable hero action, or anywhere inside the hero frame,
                // is left alone; anything else goes back to primary.
                if (focused != null && focused in traversableHeroActions()) return
                if (focused != null &&
                    focused.isDescendantOf(findViewById<ViewGroup>(R.id.item_detail_hero_frame))
                ) {
                    return
                }
                restoreHeroRestFocus()
            }
        }
    }

    /**
     * The request key joins the URL, view size, screen width and hero height, so the same URL
     * loads again once the view is measured or resized. A null URL gives a null key, disposes any
     * pending load and clears the image.
     */
    private fun bindBackdropIfNeeded(url: String?) {
        latestBackdropUrl = url
        val requestKey = url?.let {
            "$it|${backdrop.width}x${backdrop.height}|${resources.displayMetrics.widthPixels}|${dimen(R.dimen.item_detail_hero_backdrop_height)}"
        }
        if (backdropRequestBound && backdropRequestKey == requestKey) return
        backdropRequestBound = true
        backdropRequestKey = requestKey
        if (url == null) {
            CoilUtils.dispose(backdrop)
            backdrop.setImageDrawable(null)
            return
        }
        val loader = Coil.imageLoader(backdrop.context)
        val request = ImageRequest.Builder(backdrop.context)
            .data(url)
            .target(backdrop)
            .size(ViewSizeResolver(backdrop))
            .transformations(
                ItemDetailTopCropTransformation(
                    resources.displayMetrics.widthPixels,
                    dimen(R.dimen.item_detail_hero_backdrop_height),
                ),
            )
            .crossfade(180)
            .placeholder(R.drawable.detail_backdrop_placeholder)
            .error(R.drawable.detail_backdrop_placeholder)
            .listener(
                object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) = Unit
                    // Bound is cleared only while the key still matches, so a failure of an older
                    // request cannot force a reload of a newer one.
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        if (backdropRequestKey == requestKey) {
                            backdropRequestBound = false
                        }
                    }

                    override fun onCancel(request: ImageRequest) {
                        if (backdropRequestKey == requestKey) {
                            backdropRequestBound = false
                        }
                    }

                    // The top crop is refreshed on the next frame, after the new drawable is set.
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        backdrop.post {
                            backdrop.refreshTopCrop()
                        }
                    }
                },
            )
            .build()
        loader.enqueue(request)
    }

    private fun bindAtmosphereIfNeeded(url: String?) {
        latestAtmosphereUrl = url
        // The key also holds the scene's cache key and the raw float bits of the source pixel
        // scale, so any change in canvas scale produces a new key.
        val sourcePixelScale = SourceCanvasScalePolicy.sourcePixelScale(
            resources.displayMetrics.density,
            canvasScale,
        )
        val spec = AtmosphereScenes.detail(dp(28))
        val requestKey = listOf(
            url.orEmpty(),
            "${atmosphere.width}x${atmosphere.height}",
            spec.cacheKey,
            java.lang.Float.floatToIntBits(sourcePixelScale),
        ).joinToString("|")
        if (atmosphereRequestBound && atmosphereRequestKey == requestKey) return
        atmosphereRequestBound = true
        atmosphereRequestKey = requestKey
        // A null URL still goes through loadBakedAtmosphere, with the placeholder and error
        // drawable but no listener, so that binding is never cleared for retry.
        if (url == null) {
            atmosphere.loadBakedAtmosphere(url, spec, 180) {
                placeholder(R.drawable.detail_backdrop_placeholder)
                error(R.drawable.detail_backdrop_placeholder)
            }
            return
        }
        atmosphere.loadBakedAtmosphere(url, spec, 180) {
            placeholder(R.drawable.detail_backdrop_placeholder)
            error(R.drawable.detail_backdrop_placeholder)
            listener(
                object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) = Unit

                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        if (atmosphereRequestKey == requestKey) {
                            atmosphereRequestBound = false
                        }
                    }

                    override fun onCancel(request: ImageRequest) {
                        if (atmosphereRequestKey == requestKey) {
                            atmosphereRequestBound = false
                        }
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit
                },
            )
        }
    }

    /**
     * Hidden: cancels the pulse and resets alpha to 1. Visual fixtures get a fixed per-kind alpha
     * instead of animating. Otherwise one endless pulse between 0.38 and 0.85, reversing every 900
     * ms, is started, and a running one is reused.
     */
    private fun renderSectionsSkeleton(visible: Boolean) {
        sectionsSkeleton.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            sectionsSkeletonAnimator?.cancel()
            sectionsSkeletonAnimator = null
            sectionsSkeleton.alpha = 1f
            return
        }
        if (ItemDetailAcceptanceOverrides.isVisualFixture(intent)) {
            sectionsSkeletonAnimator?.cancel()
            sectionsSkeletonAnimator = null
            sectionsSkeleton.alpha = if (kind == ItemDetailKind.Series) 0.74f else 0.40f
            return
        }
        if (sectionsSkeletonAnimator?.isRunning == true) return
        sectionsSkeletonAnimator = ObjectAnimator.ofFloat(sectionsSkeleton, View.ALPHA, 0.38f, 0.85f).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * Returns Unit when a fixture focus target was applied and null otherwise, letting render fall
     * back to primary. The text is trimmed and lowercased: "Episode3" focuses episode position 3,
     * while "episode" alone or a bad number focuses 0. Unknown targets relock the viewport.
     */
    private fun requestVisualFixtureInitialFocus(): Unit? {
        if (!ItemDetailAcceptanceOverrides.isVisualFixture(intent)) return null
        val target = intent.getStringExtra("item_detail_initial_focus")
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?: return null
        unlockDetailRestViewport()
        when {
            target.startsWith("episode") && kind == ItemDetailKind.Series -> {
                requestEpisodeFocus(target.removePrefix("episode").toIntOrNull() ?: 0, true)
            }
            target == "cast" -> requestRecyclerFocus(castRow, 0)
            target == "mediainfo" -> requestRecyclerFocus(mediaInfoRow, 0)
            target == "similar" || target == "related" -> requestRecyclerFocus(similarRow, 0)
            else -> {
                lockDetailRestViewport()
                return null
            }
        }
        return Unit
    }

    private fun renderTitle(name: String, logoArtwork: ArtworkResource?) {
        // Title and logo views, the title text, the logo URL and a tag id are passed to
        // TitleLogoBinder, which decides how the title shows.
        TitleLogoBinder.bind(
            title,
            logo,
            name,
            logoArtwork?.url,
            R.id.tag_item_detail_logo_url,
            true,
        )
    }

    /**
     * Series order: year, season/episode count, up to two genres, official rating, file size and
     * community rating. Movie order: year, runtime, up to two genres, community rating, official
     * rating and quality labels. Absent parts are skipped and the rest are joined with " · ".
     */
    private fun buildMeta(state: ItemDetailUiState): CharSequence {
        val item = state.item ?: return ""
        val parts = mutableListOf<String>()
        item.productionYear?.let { parts.add(it.toString()) }
        if (state.kind == ItemDetailKind.Series) {
            seriesCountText(state)?.let { parts.add(it) }
            val genres = item.genres.take(2)
            if (genres.isNotEmpty()) parts.add(genres.joinToString(" · "))
            item.officialRating?.let { parts.add(it) }
            state.selectedMediaSource?.sizeBytes?.takeIf { it > 0 }?.let { bytes ->
                ItemDetailMediaInfoBuilder.formatFileSize(bytes)?.let { parts.add(it) }
            }
            // Formatted with US digits and one decimal; for example, 8.44 becomes "★ 8.4".
            item.communityRating?.let { parts.add(String.format(Locale.US, "★ %.1f", it)) }
        } else {
            formatRuntime(item.runtimeTicks)?.let { parts.add(it) }
            val genres = item.genres.take(2)
            if (genres.isNotEmpty()) parts.add(genres.joinToString(" · "))
            item.communityRating?.let { parts.add(String.format(Locale.US, "★ %.1f", it)) }
            item.officialRating?.let { parts.add(it) }
            val quality = buildQualityParts(state)
            if (quality.isNotEmpty()) parts.add(quality.joinToString(" · "))
        }
        val plain = parts.joinToString(" · ")
        // The first occurrence of the rating text gets ItemDetailRatingSpan; for example, in "2019
        // · PG" the span covers index 7 to 9.
        val rating = item.officialRating ?: return plain
        val index = plain.indexOf(rating)
        if (index < 0) return plain
        return SpannableString(plain).apply {
            setSpan(ItemDetailRatingSpan(this@ItemDetailActivity), index, index + rating.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Labels come from the first video stream and the selected source's name or title: resolution,
     * dynamic range unless it is exactly "SDR", and a Dolby audio label for the current audio
     * stream. Duplicates are removed.
     */
    private fun buildQualityParts(state: ItemDetailUiState): List<String> {
        val source = state.selectedMediaSource ?: return emptyList()
        val video = source.videoStreams.firstOrNull()
        val sourceTitle = source.name ?: source.title
        val labels = mutableListOf<String>()
        MediaTechnicalDisplay.resolutionLabel(video?.width, video?.height, sourceTitle)
            ?.let(labels::add)
        val dynamicRange = MediaTechnicalDisplay.dynamicRangeDetailLabel(
            video?.videoRange,
            video?.title,
            video?.profile,
            sourceTitle,
        )
        if (dynamicRange != null && dynamicRange != "SDR") labels.add(dynamicRange)
        state.currentAudioStream?.let { audio ->
            ItemDetailMediaInfoBuilder.dolbyAudioLabel(audio)?.let(labels::add)
        }
        return labels.distinct()
    }

    /** Formats the series season/episode count; episodes are omitted when the total is zero. */
    private fun seriesCountText(state: ItemDetailUiState): String? {
        if (state.seasons.isEmpty()) return null

        // The total combines per-season data, the item's child count and the number of loaded
        // episodes, as worked out by ItemDetailSeriesCount.
        val episodes = ItemDetailSeriesCount.episodeTotal(
            seasons = state.seasons,
            childCount = state.item?.childCount,
            loadedEpisodes = state.episodes.size,
        )

        return if (episodes > 0) {
            getString(R.string.item_detail_season_episode_count, state.seasons.size, episodes)
        } else {
            getString(R.string.item_detail_season_count, state.seasons.size)
        }
    }

    /** Updates the thin progress row shared by movie and series resume projections. */
    private fun renderProgress(state: ItemDetailUiState) {
        val position = state.activeUserData.playbackPositionTicks
        // Series progress is measured against the selected episode's runtime and movies against
        // the item's; a missing runtime counts as 0 and hides the row.
        val runtime = when (state.kind) {
            ItemDetailKind.Series -> state.selectedEpisode?.runtimeTicks ?: 0L
            else -> state.item?.runtimeTicks ?: 0L
        }

        progressRow.isVisible = position > 0L && runtime > 0L
        if (progressRow.isVisible) {
            // Long math runs before toInt, in ten-thousandths; for example, position 3,000 of
            // runtime 12,000 ticks gives 2,500. A position past the runtime is clamped to 10,000.
            progressBar.progress =
                ((position * 10_000L) / runtime)
                    .toInt()
                    .coerceIn(0, 10_000)
            progressLabel.text = getString(
                R.string.item_detail_progress,
                formatClock(position),
                formatClock(runtime),
            )
        }
    }

    /**
     * Labels the primary action and dims Play/Restart while a refresh is loading.
     */
    private fun renderActions(state: ItemDetailUiState) {
        val episode = state.selectedEpisode
        val hasProgress = state.activeUserData.playbackPositionTicks > 0L
        val refreshing = state.visualState == ItemDetailVisualState.RefreshLoading

        primary.isVisible = true
        // Series labels carry the selected episode's code, empty when none is selected. The resume
        // wording is chosen whenever the active user data has a positive position.
        val primaryText = when {
            state.kind == ItemDetailKind.Series && hasProgress -> getString(
                R.string.item_detail_resume_episode,
                episode?.code.orEmpty(),
            )
            state.kind == ItemDetailKind.Series -> getString(
                R.string.item_detail_play_episode,
                episode?.code.orEmpty(),
            )
            hasProgress -> getString(R.string.item_detail_resume)
            else -> getString(R.string.detail_action_play)
        }
        primary.text = primaryText
        primary.alpha = if (refreshing) 0.6f else 1f
        restart.alpha = if (refreshing) 0.6f else 1f

        val source = state.selectedMediaSource
        // Version, subtitle and audio appear only when the view model allows expanding them;
        // hidden ones also lose focus and click through bindOptionalHeroAction.
        bindOptionalHeroAction(version, state.canExpandVersion)
        version.contentDescription =
            getString(R.string.item_detail_version_value, source?.title.orEmpty())
        bindOptionalHeroAction(subtitle, state.canExpandSubtitle)
        val selectedSubtitleTitle = state.currentSubtitleStream?.title
            ?: getString(R.string.item_detail_none)
        subtitle.contentDescription =
            getString(R.string.item_detail_subtitle_value, selectedSubtitleTitle)
        bindOptionalHeroAction(audio, state.canExpandAudio)
        val selectedAudioTitle = state.currentAudioStream?.title
            ?: getString(R.string.item_detail_none)
        audio.contentDescription = getString(R.string.item_detail_audio_value, selectedAudioTitle)
        // Favorite and watched are icon-only. The heart drawable swaps with the favorite flag,
        // while watched keeps one check icon and reflects state through isActivated.
        favorite.text = ""
        favorite.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (state.activeUserData.favorite) R.drawable.ic_item_detail_heart_filled else
                R.drawable.ic_item_detail_heart,
            0,
            0,
            0,
        )
        favorite.setCompoundDrawableTintList(
            androidx.appcompat.content.res.AppCompatResources.getColorStateList(
                this,
                R.color.item_detail_action_text,
            ),
        )
        watched.text = ""
        watched.isActivated = state.activeUserData.played
        watched.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_item_detail_check,
            0,
            0,
            0,
        )
        watched.setCompoundDrawableTintList(
            androidx.appcompat.content.res.AppCompatResources.getColorStateList(
                this,
                R.color.item_detail_action_text,
            ),
        )
        // Restart appears only when there is a position to restart from. The chain is rewired
        // afterwards, because visibility may have changed.
        bindOptionalHeroAction(restart, hasProgress)
        favorite.isVisible = true
        watched.isVisible = true
        search.isVisible = true
        wireHorizontalFocus(heroActions())
    }

    /** Hides every hero action in error states; focuses Retry for network errors. */
    private fun renderErrorActions(state: ItemDetailUiState) {
        val showRetry = state.visualState == ItemDetailVisualState.ErrorNetwork
        primary.isVisible = false
        listOf(
            version,
            subtitle,
            audio,
            restart,
            favorite,
            watched,
            search,
        ).forEach { it.isVisible = false }
        // Only network errors move focus, to the banner's Retry.
        if (showRetry) requestInitialErrorFocus()
    }

    /** Shows the error message and exposes Retry only for network errors. */
    private fun renderErrorBanner(state: ItemDetailUiState) {
        val visible = state.visualState in ERROR_STATES
        errorBanner.isVisible = visible
        if (!visible) return

        // Any error state other than auth and not-found shows the network message.
        errorBannerMessage.text = when (state.visualState) {
            ItemDetailVisualState.ErrorAuth ->
                getString(R.string.item_detail_banner_auth)
            ItemDetailVisualState.ErrorNotFound ->
                getString(R.string.item_detail_banner_not_found)
            else -> getString(R.string.item_detail_banner_network)
        }
        errorBannerRetry.isVisible = state.visualState == ItemDetailVisualState.ErrorNetwork
    }

    /**
     * Binds the season chips, episode ranges and episode row of a series; only the
     * current season's chip is marked selected.
     */
    private fun renderSeasons(state: ItemDetailUiState) {
        val series = state.kind == ItemDetailKind.Series
        // Season and episode contents stay hidden while a refresh is loading.
        val settled = state.visualState != ItemDetailVisualState.RefreshLoading
        // Sections show only for a settled series with data; a movie hides both and returns before
        // any chip work.
        seasonSection.isVisible = settled && series && state.seasons.isNotEmpty()
        episodeRow.isVisible = settled && series && state.episodes.isNotEmpty()
        if (!series) {
            episodeRangeScroll.isVisible = false
            return
        }

        renderEpisodeRanges(state, settled)

        // Chips rebuild only when the list of season ids changes; selection, reveal and summary
        // still run on every render.
        val seasonIds = state.seasons.map { it.id }
        if (seasonIds != renderedSeasonIds) {
            renderedSeasonIds = seasonIds
            // Drop the extra chips of the previous season list and hide the static ones.
            extraSeasonChips.forEach(seasonChipRow::removeView)
            extraSeasonChips.clear()
            seasonViews.clear()
            SEASON_IDS.forEach { findViewById<View>(it).isVisible = false }

            // Chips are keyed by season.index, not list position, so selectedSeasonIndex and
            // Season focus targets look chips up by that index.
            state.seasons.forEachIndexed { position, season ->
                val chip = obtainSeasonChip(position)
                bindSeasonChip(chip, season)
                seasonViews[season.index] = chip
            }

            wireHorizontalFocus(seasonViews.values.toList())
        }

        seasonViews.forEach { (index, chip) -> chip.isSelected = index == state.selectedSeasonIndex }
        state.selectedSeasonIndex?.let(::revealSeasonChip)

        seasonSummary.text = seriesCountText(state).orEmpty()

        // Episode cards are rebuilt only when the episode list changes.
        if (renderedEpisodeSource != state.episodes) {
            renderedEpisodeSource = state.episodes
            val cards = state.episodes.map(::episodeCard)
            renderedEpisodeCards = cards
            // Once the adapter commits, the row scrolls to the resume episode. Focus stays on a
            // focused season chip, otherwise it returns to the pinned hero action.
            episodeAdapter.submitList(cards) {
                scrollToResumeIfNeeded(state)
                val current = currentFocus
                if (current != null && seasonViews.values.any { it === current }) {
                    current.requestFocus()
                } else {
                    restoreHeroActionFocus(pinnedHeroAction)
                }
            }
        } else {
            scrollToResumeIfNeeded(state)
        }
    }

    private fun obtainSeasonChip(position: Int): TextView {
        // Layout-provided chips first, then chips created on demand.
        SEASON_IDS.getOrNull(position)?.let { return findViewById(it) }
        // Extra chips use the season chip style and a generated id, and are tracked in
        // extraSeasonChips so the next rebuild removes them.
        return TextView(this, null, 0, R.style.ItemDetailSeasonChip).apply { id = View.generateViewId() }.also { chip ->
            extraSeasonChips += chip
            seasonChipRow.addView(chip)
        }
    }

    private fun bindSeasonChip(chip: TextView, season: ItemDetailSeason) {
        chip.isVisible = true
        chip.text = season.title
        chip.contentDescription = "itemDetail.season.${season.index}"
        // nextFocusDownId points at the first episode id, but the key listener below consumes Down
        // first: to the first range chip when ranges exist, else to the selected episode.
        chip.nextFocusDownId = R.id.item_detail_episode_0
        chip.setOnClickListener { viewModel.selectSeason(season.index) }
        chip.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) revealSeasonChip(season.index)
        }
        chip.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return@setOnKeyListener false
            if (episodeRangeViews.isNotEmpty()) {
                episodeRangeViews.values.first().requestFocus()
                revealFocusedBand(episodeRangeScroll)
            } else requestEpisodeFocus(selectedEpisodePosition(), true)
            true
        }
        AppTypography.applyTo(chip)
    }

    /**
     * Scrolls the chip strip the least amount needed. With width 600 and scrollX 0, a chip
     * spanning 550..700 scrolls to 100, and a chip left of the view scrolls to its left edge.
     * Unlaid chips and an unmeasured strip are skipped.
     */
    private fun revealSeasonChip(seasonIndex: Int) {
        val chip = seasonViews[seasonIndex] ?: return
        seasonChipScroll.post {
            if (!chip.isLaidOut || seasonChipScroll.width == 0) return@post
            val left = chip.left
            val right = chip.right
            val scrollX = seasonChipScroll.scrollX
            val visibleWidth = seasonChipScroll.width
            when {
                left < scrollX -> seasonChipScroll.scrollTo(left, 0)
                right > scrollX + visibleWidth -> seasonChipScroll.scrollTo((right - visibleWidth).coerceAtLeast(0), 0)
            }
        }
    }

    private fun renderEpisodeRanges(state: ItemDetailUiState, showRealSections: Boolean) {
        // Ranges rebuild only when episode ids or indices change. activeEpisodeIndex resets to the
        // selected episode's position, or to 0 when none is selected or it is not in the list.
        val rangeKey = state.episodes.map { it.id to it.episodeIndex }
        // The range chips are rebuilt only when the episode list changes.
        if (rangeKey != renderedEpisodeRangeKey) {
            renderedEpisodeRangeKey = rangeKey
            episodeJumpRanges = ItemDetailEpisodeJumpRanges.make(state.episodes)
            activeEpisodeIndex = state.selectedEpisode?.id
                ?.let { selectedId -> state.episodes.indexOfFirst { it.id == selectedId }.coerceAtLeast(0) } ?: 0
            episodeRangeRow.removeAllViews()
            episodeRangeViews.clear()
            episodeJumpRanges.forEach { range ->
                val chip = TextView(this, null, 0, R.style.ItemDetailEpisodeRangeChip).apply {
                    id = View.generateViewId()
                    text = range.label
                    contentDescription = "itemDetail.episodeRange.${range.startIndex}"
                    setPaddingRelative(dimen(R.dimen.item_detail_episode_range_chip_padding_horizontal), 0, dimen(R.dimen.item_detail_episode_range_chip_padding_horizontal), 0)
                    setOnClickListener { activateEpisodeRange(range) }
                    // On a range chip, Down jumps into the range and Up goes to the season chip or
                    // the hero; other keys keep default handling.
                    setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                activateEpisodeRange(range)
                                true
                            }
                            KeyEvent.KEYCODE_DPAD_UP -> focusAboveEpisodeRanges()
                            else -> false
                        }
                    }
                }
                episodeRangeRow.addView(
                    chip,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        dimen(R.dimen.item_detail_episode_range_chip_height),
                    ).apply { marginEnd = dimen(R.dimen.item_detail_episode_range_chip_gap) },
                )
                episodeRangeViews[range.startIndex] = chip
            }
            wireHorizontalFocus(episodeRangeViews.values.toList())
        }
        // The row shows only with real sections and at least one range, and the selection
        // highlight is refreshed on every render.
        episodeRangeScroll.isVisible = showRealSections && episodeJumpRanges.isNotEmpty()
        updateEpisodeRangeSelection()
    }

    /**
     * Marks the range selected and focuses its first episode, with the page scrolled to reveal the
     * row.
     */
    private fun activateEpisodeRange(range: ItemDetailEpisodeJumpRange) {
        activeEpisodeIndex = range.startIndex
        updateEpisodeRangeSelection()
        requestEpisodeFocus(range.startIndex, true)
    }

    /**
     * Every range that contains activeEpisodeIndex has its chip marked selected, and all others
     * are cleared.
     */
    private fun updateEpisodeRangeSelection() {
        episodeJumpRanges.forEach { range ->
            episodeRangeViews[range.startIndex]?.isSelected = range.contains(activeEpisodeIndex)
        }
    }

    /**
     * Visibility and row height run on every render. Cards are rebuilt and submitted only when the
     * people list differs, by equality, from the last one.
     */
    private fun renderPeople(state: ItemDetailUiState) {
        val people = state.item?.people.orEmpty()
        castSection.isGone = state.visualState == ItemDetailVisualState.RefreshLoading || people.isEmpty()
        castEmpty.isVisible = state.visualState != ItemDetailVisualState.RefreshLoading && people.isEmpty()
        applyCastTypographyMetrics()
        if (renderedPeopleSource == people) return
        renderedPeopleSource = people
        renderedPeopleCards = people.map { CastCard(it.id, it.name, it.role, it.artwork, it.type) }
        castAdapter.submitList(renderedPeopleCards)
    }

    /**
     * The subtitle shows the raw list size, 0 when empty. Each card's support line joins year,
     * localized kind and rating with one decimal, such as "2019 · <movie label> · 7.4".
     */
    private fun renderSimilar(state: ItemDetailUiState) {
        val items = state.similarItems
        similarSection.isGone = state.visualState == ItemDetailVisualState.RefreshLoading || items.isEmpty()
        similarEmpty.isVisible = state.visualState != ItemDetailVisualState.RefreshLoading && items.isEmpty()
        similarSubtitle.text = getString(R.string.item_detail_similar_count, items.size)
        applySimilarTypographyMetrics()
        if (renderedSimilarSource == items) return
        renderedSimilarSource = items
        renderedSimilarCards = items.map { item ->
            val identity = item.id
            DetailSimilarCard(
                identity,
                item.title,
                buildList {
                    item.productionYear?.let { add(it.toString()) }
                    add(getString(if (item.kind == ItemDetailKind.Movie) R.string.item_detail_movie else R.string.item_detail_series))
                    item.communityRating?.let { add("%.1f".format(Locale.US, it)) }
                }.joinToString(" · "),
                item.artwork,
            )
        }
        similarAdapter.submitList(renderedSimilarCards)
    }

    /**
     * Panels rebuild only when kind, sources or the selected source, audio or subtitle change. The
     * subtitle text below is rewritten on every render, so a new selected episode updates it
     * without rebuilding panels.
     */
    private fun renderMediaInfo(state: ItemDetailUiState) {
        val mediaKey = MediaInfoRenderKey(
            state.kind,
            state.activeMediaSources,
            state.selectedMediaSourceId,
            state.selectedAudioStreamIndex,
            state.selectedSubtitleStreamIndex,
        )
        if (renderedMediaInfoKey != mediaKey) {
            renderedMediaInfoKey = mediaKey
            renderedMediaInfoPanels = ItemDetailMediaInfoBuilder.build(this, state)
            mediaInfoAdapter.submitList(renderedMediaInfoPanels)
        }
        mediaInfoSection.isGone = state.visualState == ItemDetailVisualState.RefreshLoading ||
            renderedMediaInfoPanels.isEmpty()
        if (renderedMediaInfoPanels.isEmpty()) return
        mediaInfoSubtitle.text = when (state.kind) {
            ItemDetailKind.Series -> state.selectedEpisode?.let { episode ->
                getString(R.string.item_detail_media_current_episode_resources, episode.code, episode.title)
            } ?: getString(R.string.item_detail_media_all_resources)
            ItemDetailKind.Movie -> state.item?.title?.let { title ->
                getString(R.string.item_detail_media_item_resources, title)
            } ?: getString(R.string.item_detail_media_all_resources)
        }
    }

    // region Focus wiring
    /** Play / Restart Down → 季/剧集/演员/相似/媒体信息，不支持则留作空操作。 */
    private fun wireDownFocus(state: ItemDetailUiState) {
        // Target order: the selected season chip (or the first), the first range chip, the cast
        // row, the similar row, the first media-info item. With none of these, existing Down links
        // are left as they are.
        val target = when {
            state.kind == ItemDetailKind.Series && seasonViews.isNotEmpty() ->
                (seasonViews[state.selectedSeasonIndex] ?: seasonViews.values.first()).id
            state.kind == ItemDetailKind.Series && episodeRangeViews.isNotEmpty() ->
                episodeRangeViews.values.first().id
            !state.item?.people.isNullOrEmpty() -> R.id.detail_cast_recycler
            state.similarItems.isNotEmpty() -> R.id.detail_similar_recycler
            renderedMediaInfoPanels.isNotEmpty() -> R.id.item_detail_media_info_0
            else -> View.NO_ID
        }
        // 主操作与全部顶部次操作都把 Down 指向它。
        heroActions().forEach { action ->
            if (target != View.NO_ID) action.nextFocusDownId = target
        }
    }

    /**
     * Fixed order used for the action row layout, the horizontal focus chain and the fallback
     * search in restoreHeroActionFocus.
     */
    private fun heroActions(): List<TextView> =
        listOf(primary, restart, version, subtitle, audio, favorite, watched, search)

    /**
     * The action stays pinned until any D-pad key clears it in dispatchKeyEvent.
     */
    private fun pinHeroAction(action: View) {
        pinnedHeroAction = action
    }

    private fun bindOptionalHeroAction(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
        // 隐藏控件同时禁用焦点与点击。
        view.isEnabled = visible
        view.isFocusable = visible
        view.isClickable = visible
    }

    /**
     * Same filter as wireHorizontalFocus, so this list matches the actions that are chained
     * together.
     */
    private fun traversableHeroActions(): List<View> =
        heroActions().filter { action ->
            action.visibility == View.VISIBLE && action.isEnabled && action.isFocusable
        }

    /**
     * filterIsInstance keeps only ViewGroups, since descendantFocusability exists only on groups.
     */
    private fun belowFoldFocusHosts(): List<ViewGroup> =
        listOf(
            seasonSection,
            episodeRangeScroll,
            episodeRow,
            castSection,
            similarSection,
            mediaInfoSection,
            sectionsSkeleton,
        ).filterIsInstance<ViewGroup>()

    private fun setBelowFoldFocusBlocked(blocked: Boolean) {
        val descendantFocusability = if (blocked) {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // 只断开这些容器的子树焦点，容器本身保持不变。
        belowFoldFocusHosts().forEach { host ->
            host.descendantFocusability = descendantFocusability
        }
    }

    /**
     * Blocks below-fold focus, flags the scroll view and scrolls to the top. When the page is
     * already at rest, the backdrop offset is reset here, because no scroll event will fire to
     * reset it.
     */
    private fun lockDetailRestViewport() {
        setBelowFoldFocusBlocked(true)
        detailScroll.restViewportLocked = true
        val alreadyAtRest = detailScroll.scrollY == 0 && !detailScroll.isPageScrollRunning
        if (alreadyAtRest) {
            heroBackdropFrame.translationY = 0f
        } else {
            detailScroll.scrollPageTo(0)
        }
    }

    /**
     * Does not scroll. The caller then moves focus below, and revealFocusedBand scrolls only once
     * the lock is off.
     */
    private fun unlockDetailRestViewport() {
        setBelowFoldFocusBlocked(false)
        detailScroll.restViewportLocked = false
    }

    private fun restoreHeroRestFocus() {
        lockDetailRestViewport()
        primary.requestFocus()
    }

    /**
     * The pinned action beats the one passed in. If the chosen one is no longer traversable, the
     * first traversable action at or after its heroActions position is used, else the last
     * traversable one; a hidden restart falls to version when version is visible. With no
     * candidate nothing happens.
     */
    private fun restoreHeroActionFocus(action: View?) {
        val pinnedAction = pinnedHeroAction
        val restoredAction = pinnedAction ?: action
        val actions = traversableHeroActions()
        val target = (if (restoredAction != null) {
            val direct = restoredAction.takeIf { it in actions }
            direct ?: run {
                val allActions = heroActions()
                val actionIndex = allActions.indexOf(restoredAction)
                // 原操作不可用时取其后第一个可见操作；后续操作都不可见时回到最后一个可见操作。
                actions.firstOrNull { allActions.indexOf(it) >= actionIndex }
                    ?: actions.lastOrNull()
            }
        } else null)
            ?: return
        if (!target.hasFocus()) target.requestFocus()
        if (target.hasFocus()) actionFocusHalo.showFor(target)
        if (pinnedAction != null) {
            // 延后再为固定的操作补一次焦点与光晕。
            val restore = Runnable {
                if (pinnedHeroAction !== pinnedAction) return@Runnable
                val pinned = pinnedAction.takeIf { it.isShown && it.isFocusable }
                if (pinned != null) {
                    if (!pinned.hasFocus()) pinned.requestFocus()
                    if (pinned.hasFocus()) actionFocusHalo.showFor(pinned)
                }
            }
            // The same check is posted on both the target and the episode row, so it runs again
            // after work already queued on either.
            target.post(restore)
            episodeRow.post(restore)
        }
    }

    /**
     * Tries seasons, range chips, episodes, cast, similar and media info in that order, returning
     * false only when none of them can be focused.
     */
    private fun focusFirstContent(): Boolean {
        val state = viewModel.state.value
        if (state.kind == ItemDetailKind.Series && seasonViews.isNotEmpty()) {
            seasonViews.values.first().requestFocus(); revealFocusedBand(seasonSection); return true
        }
        if (episodeRangeViews.isNotEmpty()) {
            episodeRangeViews.values.first().requestFocus()
            revealFocusedBand(episodeRangeScroll)
            return true
        }
        if (requestRecyclerFocusIfPresent(episodeRow)) return true
        if (requestRecyclerFocusIfPresent(castRow)) return true
        if (requestRecyclerFocusIfPresent(similarRow)) return true
        return focusMediaInfo()
    }

    private fun focusBelowEpisodes(): Boolean {
        if (requestRecyclerFocusIfPresent(castRow)) return true
        if (requestRecyclerFocusIfPresent(similarRow)) return true
        return focusMediaInfo()
    }

    /**
     * Picks the range whose span holds the episode's adapter position.
     */
    private fun focusAboveEpisode(position: Int): Boolean {
        val range = episodeJumpRanges.firstOrNull { it.contains(position) }
        if (range != null) {
            episodeRangeViews[range.startIndex]?.requestFocus()
            revealFocusedBand(episodeRangeScroll)
            return true
        }
        return focusAboveEpisodeRanges()
    }

    /**
     * Always reports handled: the selected season chip (or the first chip) when chips exist, else
     * primary with the page relocked.
     */
    private fun focusAboveEpisodeRanges(): Boolean {
        val state = viewModel.state.value
        val activeSeason = seasonViews[state.selectedSeasonIndex]
            ?: seasonViews.values.firstOrNull()
        if (activeSeason != null) {
            activeSeason.requestFocus()
            revealFocusedBand(seasonSection)
        } else {
            restoreHeroRestFocus()
        }
        return true
    }

    private fun focusBelowCast(): Boolean {
        if (requestRecyclerFocusIfPresent(similarRow)) return true
        return focusMediaInfo()
    }

    private fun focusMediaInfo(): Boolean = requestRecyclerFocusIfPresent(mediaInfoRow)

    private fun focusAboveMediaInfo(): Boolean {
        if (requestRecyclerFocusIfPresent(similarRow)) return true
        if (requestRecyclerFocusIfPresent(castRow)) return true
        if (requestRecyclerFocusIfPresent(episodeRow)) return true
        restoreHeroRestFocus()
        return true
    }

    private fun focusAboveSimilar(): Boolean {
        if (requestRecyclerFocusIfPresent(castRow)) return true
        if (requestRecyclerFocusIfPresent(episodeRow)) return true
        restoreHeroRestFocus()
        return true
    }

    private fun focusAboveCast(): Boolean {
        val state = viewModel.state.value
        if (state.kind == ItemDetailKind.Series && requestRecyclerFocusIfPresent(episodeRow)) return true
        restoreHeroRestFocus()
        return true
    }

    /**
     * Empty or not VISIBLE rows are skipped so callers can try the next row. Episodes land on the
     * selected episode, other rows on their first item.
     */
    private fun requestRecyclerFocusIfPresent(recycler: RecyclerView): Boolean {
        if ((recycler.adapter?.itemCount ?: 0) == 0 || recycler.visibility != View.VISIBLE) return false
        // 剧集行定位到当前选中的剧集，其它行从第一个条目开始。
        val position = if (recycler === episodeRow) selectedEpisodePosition() else 0
        requestRecyclerFocus(recycler, position)
        return true
    }

    // endregion

    private fun syncTrackPopup(state: ItemDetailUiState) {
        val sheet = state.trackSheet
        if (sheet == null) {
            if (trackPopup?.isShowing == true) dismissTrackPopup(trackPopupKind.focusFor())
            return
        }
        val anchor = sheet.kind.trackButton()
        if (!anchor.isAttachedToWindow || anchor.windowToken == null ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            if (!trackPopupAttachRetryPending) {
                trackPopupAttachRetryPending = true
                root.postDelayed({
                    trackPopupAttachRetryPending = false
                    if (!isFinishing && !isDestroyed) {
                        syncTrackPopup(viewModel.state.value)
                    }
                }, 50)
            }
            return
        }
        if (trackPopup?.isShowing == true && trackPopupKind == sheet.kind) return
        showTrackPopup(sheet)
    }

    /**
     * Builds the panel in code: a header with kind icon, kind label and the selected option's
     * title, an inset spacer, then one row per option. The panel is measured at a fixed width with
     * capped height, wrapped in a glass panel and shown in a dialog placed over the anchor.
     */
    private fun showTrackPopup(sheet: ItemDetailTrackSheet) {
        // Any previous popup is closed with a null target, so focus does not move.
        dismissTrackPopup(null)
        val anchor = sheet.kind.trackButton()
        val panelWidth = dimen(R.dimen.item_detail_track_panel_width)
        val maxPanelHeight = dimen(R.dimen.item_detail_track_max_height)
        val mediaSemibold = ResourcesCompat.getFont(this, R.font.inter_semibold)
        val panel = LinearLayout(this).apply {
            id = R.id.item_detail_track_panel
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dimen(R.dimen.item_detail_track_panel_inset))
            isFocusable = true
            isFocusableInTouchMode = true
        }
        val trackPopupHeader = LinearLayout(this).apply {
            id = R.id.item_detail_track_panel_header
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.item_detail_track_header_height),
            )
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(7), 0, dp(7), 0)
            isFocusable = false
        }
        val trackHeaderIcon = ImageView(this).apply {
            id = R.id.item_detail_track_panel_icon
            layoutParams = LinearLayout.LayoutParams(dp(17), dp(17))
            background = getDrawable(R.drawable.item_detail_track_header_icon_background)
            setPadding(dp(4), dp(4), dp(4), dp(4))
            setImageResource(when (sheet.kind) {
                ItemDetailTrackKind.Version -> R.drawable.ic_item_detail_version
                ItemDetailTrackKind.Subtitle -> R.drawable.ic_item_detail_subtitle
                ItemDetailTrackKind.Audio -> R.drawable.ic_item_detail_audio
            })
            imageTintList = AppCompatResources.getColorStateList(this@ItemDetailActivity, R.color.item_detail_fg2)
        }
        val trackHeaderTexts = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ).apply { marginStart = dp(6) }
            orientation = LinearLayout.VERTICAL
        }
        val trackHeaderLabel = TextView(this).apply {
            id = R.id.item_detail_track_panel_label
            includeFontPadding = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            typeface = mediaSemibold
            setTextColor(getColor(R.color.item_detail_fg3))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 5.5f)
            text = trackKindLabel(sheet.kind)
        }
        trackHeaderTexts.addView(trackHeaderLabel)
        val trackHeaderValue = TextView(this).apply {
            id = R.id.item_detail_track_panel_value
            includeFontPadding = false
            typeface = mediaSemibold
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            setTextColor(getColor(R.color.item_detail_fg1))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 7.5f)
            val selectedOption = sheet.options.firstOrNull { it.selected }
            text = selectedOption?.title ?: ""
        }
        trackHeaderTexts.addView(trackHeaderValue)
        trackPopupHeader.addView(trackHeaderIcon)
        trackPopupHeader.addView(trackHeaderTexts)
        panel.addView(trackPopupHeader)
        val panelInset = dimen(R.dimen.item_detail_track_panel_inset)
        panel.addView(Space(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.item_detail_track_panel_inset),
            )
        })
        var selectedRow: View? = null
        sheet.options.forEachIndexed { index, option ->
            val row = FrameLayout(this).apply {
                // Rows past the sixth option share View.NO_ID.
                id = TRACK_OPTION_IDS.getOrElse(index) { View.NO_ID }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dimen(R.dimen.item_detail_track_row_height),
                ).apply {
                    marginStart = panelInset
                    marginEnd = panelInset
                    if (index > 0) topMargin = dimen(R.dimen.item_detail_track_row_gap)
                }
                isFocusable = true
                isClickable = true
                isSelected = option.selected
                // Non-blank title and subtitle are joined with a newline; a blank subtitle leaves
                // only the title.
                contentDescription = listOf(option.title, option.subtitle)
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
                setOnClickListener { viewModel.selectTrackOption(option.id) }
                clipChildren = false
            }
            val rowContent = LinearLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dimen(R.dimen.item_detail_track_row_surface_height),
                ).apply {
                    topMargin = dimen(R.dimen.item_detail_track_row_surface_top)
                }
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(7), 0, dp(7), 0)
                background = getDrawable(R.drawable.item_detail_track_row_background)
                isDuplicateParentStateEnabled = true
                isSelected = option.selected
            }
            val rowTexts = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                isDuplicateParentStateEnabled = true
            }
            val titleView = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                typeface = mediaSemibold
                setTextColor(AppCompatResources.getColorStateList(
                    this@ItemDetailActivity,
                    R.color.item_detail_track_row_text,
                ))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 7f)
                text = option.title
                isDuplicateParentStateEnabled = true
            }
            rowTexts.addView(titleView)
            val subtitleView = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(2) }
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                typeface = mediaSemibold
                setTextColor(AppCompatResources.getColorStateList(
                    this@ItemDetailActivity,
                    R.color.item_detail_track_row_subtitle_text,
                ))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 5.5f)
                // A blank subtitle still takes a fully transparent line holding a space, so every
                // row keeps its second text line.
                text = option.subtitle.ifBlank { " " }
                alpha = if (option.subtitle.isBlank()) 0f else 1f
                isDuplicateParentStateEnabled = true
            }
            rowTexts.addView(subtitleView)
            rowContent.addView(rowTexts)
            val checkView = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(6), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    marginStart = dp(6)
                }
                includeFontPadding = false
                gravity = Gravity.CENTER
                typeface = mediaSemibold
                setTextColor(AppCompatResources.getColorStateList(
                    this@ItemDetailActivity,
                    R.color.item_detail_track_row_text,
                ))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 6f)
                text = "✓"
                // The check mark is present in every row but visible only on the selected option.
                alpha = if (option.selected) 1f else 0f
                isDuplicateParentStateEnabled = true
            }
            rowContent.addView(checkView)
            row.addView(rowContent)
            if (option.selected) selectedRow = row
            panel.addView(row)
        }
        AppTypography.applyTo(panel)
        // Back or Escape inside the panel closes the sheet through the view model and moves focus
        // to the target it returns.
        panel.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (
                    keyCode == KeyEvent.KEYCODE_BACK ||
                        keyCode == KeyEvent.KEYCODE_ESCAPE
                    )
            ) {
                dismissTrackPopup(viewModel.closeTrackSheet())
                true
            } else false
        }
        // The measured height, at most the cap, sizes both the dialog content and its window.
        panel.measure(
            View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(maxPanelHeight, View.MeasureSpec.AT_MOST),
        )
        val panelHeight = panel.measuredHeight

        val frost = ItemDetailTrackGlassPanel(this)
        frost.setFrost(
            if (kind == ItemDetailKind.Series) {
                R.drawable.item_detail_track_panel_background_series
            } else {
                R.drawable.item_detail_track_panel_background_movie
            },
        )
        frost.attachContent(panel)

        // How far the panel is shifted left of the anchor button.
        val panelStartOverlap = dp(67) -
            if (kind == ItemDetailKind.Movie) dp(1) else 0
        actionFocusHalo.hide()
        // Only the anchor button is marked selected while its popup is open.
        listOf(version, subtitle, audio).forEach { it.isSelected = it === anchor }
        trackPopupKind = sheet.kind
        val dialog = AppCompatDialog(this, R.style.Theme_VisInk_TrackPanel)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        // Dismissals that do not come through dismissTrackPopup, such as the dialog's own cancel,
        // close the sheet in the view model and focus the target it returns. Every path unbinds
        // the frost window and clears the popup fields and button selection.
        dialog.setOnDismissListener {
            frost.unbindHostWindow()
            if (!dismissingTrackPopup && viewModel.state.value.trackSheet != null) {
                requestFocusTarget(viewModel.closeTrackSheet())
            }
            trackPopup = null
            trackPopupKind = null
            listOf(version, subtitle, audio).forEach { it.isSelected = false }
        }
        dialog.setContentView(frost, ViewGroup.LayoutParams(panelWidth, panelHeight))
        dialog.create()
        positionTrackDialog(dialog, anchor, panelWidth, panelHeight, -panelStartOverlap)
        trackPopup = dialog
        dialog.show()
        dialog.window?.let(frost::bindHostWindow)

        (selectedRow ?: panel.getChildAt(2))?.let { focus ->
            focus.requestFocus()
            focus.post { focus.requestFocus() }
        }
    }

    /**
     * Places the window top-start at screen coordinates: x is the anchor's left plus the offset,
     * negative here to shift left; y is the anchor's top minus panel height minus 6 dp. With the
     * anchor at (800, 500), a 300 px panel and density 1, x is 733 and y is 194.
     */
    private fun positionTrackDialog(
        dialog: AppCompatDialog,
        anchor: View,
        panelWidth: Int,
        panelHeight: Int,
        panelStartOverlap: Int,
    ) {
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(panelWidth, panelHeight)
        window.setGravity(Gravity.TOP or Gravity.START)
        val attributes = window.attributes
        // Place the panel just above the anchor button.
        attributes.x = anchorLocation[0] + panelStartOverlap
        attributes.y = anchorLocation[1] - panelHeight - dp(6)
        attributes.width = panelWidth
        attributes.height = panelHeight
        attributes.dimAmount = 0f
        // Background dimming is turned off both by amount and by clearing the dim flag, so the
        // page stays fully visible behind the panel.
        attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        window.attributes = attributes
        // Re-apply the size after the attributes have been set.
        window.setLayout(panelWidth, panelHeight)
    }

    private fun trackKindLabel(kind: ItemDetailTrackKind) = getString(
        when (kind) {
            ItemDetailTrackKind.Version -> R.string.item_detail_version
            ItemDetailTrackKind.Subtitle -> R.string.item_detail_subtitle
            ItemDetailTrackKind.Audio -> R.string.item_detail_audio
        },
    )

    /**
     * The flag keeps the dismiss listener from closing the sheet again. Popup state is cleared
     * even when no dialog was showing, and focus then goes to the target, where null moves
     * nothing.
     */
    private fun dismissTrackPopup(target: ItemDetailFocusTarget?) {
        trackPopup?.takeIf { it.isShowing }?.let {
            dismissingTrackPopup = true
            it.dismiss()
            dismissingTrackPopup = false
        }
        trackPopup = null
        trackPopupKind = null
        listOf(version, subtitle, audio).forEach { it.isSelected = false }
        requestFocusTarget(target)
    }

    /**
     * Hero targets relock the page top and are focused on the next frame. Below-fold targets
     * unlock it and use their row helpers, giving null so no second request follows. Track-option
     * targets and null do nothing.
     */
    private fun requestFocusTarget(target: ItemDetailFocusTarget?) {
        val view = when (target) {
            null, is ItemDetailFocusTarget.TrackOption -> null
            ItemDetailFocusTarget.Primary -> {
                lockDetailRestViewport()
                primary
            }
            ItemDetailFocusTarget.Restart -> {
                lockDetailRestViewport()
                restart
            }
            ItemDetailFocusTarget.Favorite -> {
                lockDetailRestViewport()
                favorite
            }
            ItemDetailFocusTarget.Watched -> {
                lockDetailRestViewport()
                watched
            }
            ItemDetailFocusTarget.Version -> {
                lockDetailRestViewport()
                version
            }
            ItemDetailFocusTarget.Subtitle -> {
                lockDetailRestViewport()
                subtitle
            }
            ItemDetailFocusTarget.Audio -> {
                lockDetailRestViewport()
                audio
            }
            ItemDetailFocusTarget.Search -> {
                lockDetailRestViewport()
                search
            }
            ItemDetailFocusTarget.Avatar -> {
                lockDetailRestViewport()
                avatar
            }
            ItemDetailFocusTarget.Retry -> {
                lockDetailRestViewport()
                errorBannerRetry
            }
            is ItemDetailFocusTarget.Season -> {
                unlockDetailRestViewport()
                seasonViews[target.index]
            }
            is ItemDetailFocusTarget.Episode -> {
                unlockDetailRestViewport()
                val index = viewModel.state.value.episodes.indexOfFirst { it.id == target.id }
                if (index >= 0) requestEpisodeFocus(index, settlePage = true)
                null
            }
            is ItemDetailFocusTarget.Cast -> {
                unlockDetailRestViewport()
                requestRecyclerFocus(castRow, target.index)
                null
            }
            is ItemDetailFocusTarget.Similar -> {
                unlockDetailRestViewport()
                requestRecyclerFocus(similarRow, target.index)
                null
            }
            is ItemDetailFocusTarget.MediaInfo -> {
                unlockDetailRestViewport()
                requestRecyclerFocus(mediaInfoRow, target.index)
                null
            }
        }
        view?.post { view.requestFocus() }
    }

    /**
     * Out-of-range positions return at once. After scrolling, the holder may not exist until the
     * next layout, so focus is retried every 50 ms up to 20 more times, about one second. On
     * success the row's section is revealed.
     */
    private fun requestRecyclerFocus(recycler: RecyclerView, position: Int, attempt: Int = 0) {
        if (position < 0 || position >= (recycler.adapter?.itemCount ?: 0)) return
        recycler.stopScroll()
        recycler.scrollToPosition(position)
        recycler.post {
            val holder = recycler.findViewHolderForAdapterPosition(position)
            val view = holder?.itemView
            if (view?.requestFocus() == true) {
                revealFocusedBand(bandHostFor(recycler))
            } else if (attempt < 20) {
                recycler.postDelayed({ requestRecyclerFocus(recycler, position, attempt + 1) }, 50)
            }
        }
    }

    /**
     * Cast, similar and media-info rows are revealed through their whole section, so the heading
     * scrolls into view with the items.
     */
    private fun bandHostFor(recycler: RecyclerView): View = when (recycler) {
        episodeRow -> episodeRow
        castRow -> castSection
        similarRow -> similarSection
        mediaInfoRow -> mediaInfoSection
        else -> recycler
    }

    /**
     * 포커스된 카드/아이템이 뷰포트 안에 보이도록 페이지를 스크롤한다.
     */
    private fun revealFocusedBand(host: View) {
        // Skips while the rest viewport is locked or the host is hidden; an unlaid or zero-height
        // host tries again on the next frame.
        if (detailScroll.restViewportLocked || !host.isShown) return
        if (!host.isLaidOut || host.height == 0) {
            host.post { revealFocusedBand(host) }
            return
        }
        if (!host.isAttachedToWindow) return
        val hostLocation = IntArray(2)
        val scrollLocation = IntArray(2)
        host.getLocationOnScreen(hostLocation)
        detailScroll.getLocationOnScreen(scrollLocation)
        // Scales are multiplied up to the scroll view, so the host height becomes on-screen
        // pixels; a height of 200 under content scale 0.5 counts as 100.
        var combinedScaleY = host.scaleY
        var parent = host.parent
        while (parent is View && parent !== detailScroll) {
            combinedScaleY *= parent.scaleY
            parent = parent.parent
        }
        // The bleed is added above and below, so a focused card's outer glow fits in the viewport
        // too.
        val cardBleed = dimen(R.dimen.item_detail_card_focus_bleed)
        val cardTop = hostLocation[1] - scrollLocation[1] - cardBleed
        val cardBottom = cardTop + (host.height * combinedScaleY).roundToInt() + (cardBleed * 2)
        var dy = itemDetailViewportScrollDy(
            rowTop = cardTop,
            rowBottom = cardBottom,
            viewportTop = 0,
            viewportBottom = detailScroll.height,
        )
        if (dy == 0) return
        // 가시 뷰포트 px → 페이지 좌표 px 로 변환 (페이지에 scale 적용된 상태)
        if (canvasScale != 0f) {
            // For example, dy 50 at scale 0.5 becomes 100.
            dy = (dy / canvasScale).roundToInt()
        }
        detailScroll.scrollPageTo(detailScroll.scrollY + dy)
    }

    /**
     * Hero actions and the avatar map by id, row items by adapter position. Episodes are stored by
     * id, since requestFocusTarget looks them up by id in the current list. Unmapped focus gives
     * null.
     */
    private fun currentFocusTarget(): ItemDetailFocusTarget? {
        val view = currentFocus ?: return null
        return when {
            view.id == primary.id -> ItemDetailFocusTarget.Primary
            view.id == restart.id -> ItemDetailFocusTarget.Restart
            view.id == version.id -> ItemDetailFocusTarget.Version
            view.id == subtitle.id -> ItemDetailFocusTarget.Subtitle
            view.id == audio.id -> ItemDetailFocusTarget.Audio
            view.id == favorite.id -> ItemDetailFocusTarget.Favorite
            view.id == watched.id -> ItemDetailFocusTarget.Watched
            view.id == search.id -> ItemDetailFocusTarget.Search
            view.id == avatar.id -> ItemDetailFocusTarget.Avatar
            view.isDescendantOf(episodeRow) -> episodeRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let { viewModel.state.value.episodes.getOrNull(it)?.id }
                ?.let(ItemDetailFocusTarget::Episode)
            view.isDescendantOf(castRow) -> castRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let(ItemDetailFocusTarget::Cast)
            view.isDescendantOf(similarRow) -> similarRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let(ItemDetailFocusTarget::Similar)
            view.isDescendantOf(mediaInfoRow) -> mediaInfoRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let(ItemDetailFocusTarget::MediaInfo)
            else -> null
        }
    }

    private fun launchDestination(intent: Intent) {
        pendingReturnFocus = currentFocusTarget()
        startActivity(intent)
    }

    /**
     * Gives 0 when no episode is selected or the selected id is not in the list.
     */
    private fun selectedEpisodePosition(): Int {
        val state = viewModel.state.value
        return state.selectedEpisodeId
            ?.let { selectedId -> state.episodes.indexOfFirst { episode -> episode.id == selectedId } }
            ?.takeIf { it >= 0 }
            ?: 0
    }

    /**
     * Runs once per identity key of season, episode list and resume episode, and retries up to 20
     * frames until the row is shown and measured. A resume index is centred with centerOffsetPx;
     * otherwise position 0 is aligned to the start padding.
     */
    private fun scrollToResumeIfNeeded(
        state: ItemDetailUiState,
        attempt: Int = 0,
    ) {
        if (state.kind != ItemDetailKind.Series || state.episodes.isEmpty()) {
            // An empty list clears the key, so the next non-empty list scrolls again.
            if (state.episodes.isEmpty()) scrolledEpisodesKey = null
            return
        }
        val identityKey = ItemDetailResumePlacement.episodesIdentityKey(
            selectedSeasonIndex = state.selectedSeasonIndex,
            episodes = state.episodes,
            resumeEpisodeId = state.resumeEpisode?.id,
        )
        if (scrolledEpisodesKey == identityKey) return
        val desiredIndex = ItemDetailResumePlacement.resumeScrollIndex(
            resumeEpisode = state.resumeEpisode,
            selectedSeasonIndex = state.selectedSeasonIndex,
            episodes = state.episodes,
        )
        val layoutManager = episodeRow.layoutManager as? LinearLayoutManager ?: return
        val rowReady = episodeRow.width > 0 && episodeRow.isShown
        if (!rowReady) {
            // Row not laid out yet; try again on the next frame.
            if (attempt < 20) {
                episodeRow.post { scrollToResumeIfNeeded(state, attempt + 1) }
            }
            return
        }
        val targetPosition = desiredIndex ?: 0
        val offset = if (desiredIndex != null) {
            ItemDetailResumePlacement.centerOffsetPx(
                rowWidthPx = episodeRow.width,
                paddingStartPx = episodeRow.paddingStart,
                paddingEndPx = episodeRow.paddingEnd,
                itemWidthPx = dimen(R.dimen.item_detail_episode_image_width),
            )
        } else {
            episodeRow.paddingStart
        }
        episodeRow.stopScroll()
        layoutManager.scrollToPositionWithOffset(targetPosition, offset)
        scrolledEpisodesKey = identityKey
    }

    /**
     * Same retry pattern as requestRecyclerFocus, with 20 more tries 50 ms apart. The page is
     * revealed only when settlePage is set, so one-step left/right moves do not scroll it.
     */
    private fun requestEpisodeFocus(
        position: Int,
        settlePage: Boolean = false,
        attempt: Int = 0,
    ) {
        if (position !in 0 until episodeAdapter.itemCount) return
        episodeRow.stopScroll()
        episodeRow.scrollToPosition(position)
        episodeRow.post {
            val holder = episodeRow.findViewHolderForAdapterPosition(position)
            val view = holder?.itemView
            if (view != null && view.requestFocus()) {
                if (settlePage) {
                    revealFocusedBand(episodeRow)
                }
            } else if (attempt < 20) {
                episodeRow.postDelayed(
                    { requestEpisodeFocus(position, settlePage, attempt + 1) },
                    50L,
                )
            }
        }
    }

    /**
     * Relocks the viewport again inside the post, right before asking for focus. primary is made
     * focusable in touch mode so the request can succeed, and failures retry every 50 ms up to 20
     * times.
     */
    private fun requestInitialPrimaryFocus(attempt: Int = 0) {
        lockDetailRestViewport()
        primary.post {
            primary.isFocusableInTouchMode = true
            lockDetailRestViewport()
            val focused = primary.requestFocus()
            if (!focused && attempt < 20) {
                primary.postDelayed(
                    { requestInitialPrimaryFocus(attempt + 1) },
                    50L,
                )
            }
        }
    }

    /**
     * Same retry loop as the primary variant, without the viewport lock.
     */
    private fun requestInitialErrorFocus(attempt: Int = 0) {
        errorBannerRetry.post {
            errorBannerRetry.isFocusableInTouchMode = true
            val focused = errorBannerRetry.requestFocus()
            if (!focused && attempt < 20) {
                errorBannerRetry.postDelayed(
                    { requestInitialErrorFocus(attempt + 1) },
                    50L,
                )
            }
        }
    }

    /**
     * MovieDetail and ItemDetail both reopen this activity with the matching kind. Person detail
     * opens only when the origin policy allows this page kind's cast origin. Every launch except
     * the player records the focus to restore.
     */
    internal fun handleRoute(route: ItemDetailRouteRequest) {
        when (route) {
            ItemDetailRouteRequest.NavigateBack -> finish()
            ItemDetailRouteRequest.AccountMenu -> accountOverlay.present(avatar)
            is ItemDetailRouteRequest.Player -> launchPlayer(route)
            is ItemDetailRouteRequest.Search -> launchDestination(
                SearchActivity.intent(this, initialQuery = route.query),
            )
            is ItemDetailRouteRequest.MovieDetail -> launchDestination(movieIntent(this, route.itemId))
            is ItemDetailRouteRequest.ItemDetail -> launchDestination(seriesIntent(this, route.itemId))
            is ItemDetailRouteRequest.PersonDetail -> {
                val origin = when (kind) {
                    ItemDetailKind.Series -> PersonDetailOrigin.SeriesDetailCast
                    ItemDetailKind.Movie -> PersonDetailOrigin.MovieDetailCast
                }
                if (PersonDetailOriginPolicy.allows(origin)) {
                    launchDestination(PersonDetailActivity.intent(this, route.personId, route.name))
                }
            }
        }
    }

    /**
     * Series prefer the selected episode, then the resume episode, and skip prefetch when neither
     * exists. The title joins series and episode titles unless the series title is blank.
     */
    private fun prefetchPlaybackForItem(state: ItemDetailUiState) {
        val item = state.item ?: return
        lifecycleScope.launch {
            try {
                val prefs = playbackPreferencesGateway.load()
                data class Target(
                    val itemId: String,
                    val title: String,
                    val type: String,
                    val parentId: String?,
                    val resumeTicks: Long,
                )

                val target = when (state.kind) {
                    ItemDetailKind.Movie -> Target(
                        itemId = item.id,
                        title = item.title,
                        type = "Movie",
                        parentId = null,
                        resumeTicks = prefs.resumeTicksFor(item.userData.playbackPositionTicks),
                    )

                    ItemDetailKind.Series -> {
                        val episode = state.selectedEpisode ?: state.resumeEpisode
                            ?: return@launch
                        Target(
                            itemId = episode.id,
                            title = if (item.title.isNotBlank()) {
                                "${item.title} · ${episode.title}"
                            } else {
                                episode.title
                            },
                            type = "Episode",
                            parentId = item.id,
                            resumeTicks = prefs.resumeTicksFor(episode.userData.playbackPositionTicks),
                        )
                    }
                }
                // The id is recorded before warming, so even a warm that fails is not attempted
                // again for the same target.
                if (prefetchedPlayTargetId == target.itemId) return@launch
                prefetchedPlayTargetId = target.itemId
                val command = PlaybackResolveCommand(
                    itemId = target.itemId,
                    title = target.title,
                    itemType = target.type,
                    seriesId = target.parentId,
                    resumeTicks = target.resumeTicks,
                    sourceRoute = PlaybackSourceRoutes.itemDetail(item.id),
                    maxStreamingBitrate = prefs.bitrateCap.bitrate,
                    forceTranscoding = !prefs.directPlayEnabled,
                    officialRating = item.officialRating,
                )
                runtime.currentPlaybackRuntime()?.warmForCommand(command) {
                    resolvePrefetchPlaybackRequest(command)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Builds a resolve command from the route's selection and current playback preferences. A
     * missing playback runtime or a null resolution is treated as a lost session. With episodes
     * loaded and a launch context present, the whole loaded list is attached as the episode chain.
     */
    private fun launchPlayer(route: ItemDetailRouteRequest.Player) {
        lifecycleScope.launch {
            try {
                val preferences = playbackPreferencesGateway.load()
                val command = PlaybackResolveCommand(
                    itemId = route.itemId,
                    title = route.title,
                    itemType = route.itemType,
                    sourceRoute = PlaybackSourceRoutes.itemDetail(route.itemId),
                    maxStreamingBitrate = preferences.bitrateCap.bitrate,
                    seriesId = route.seriesId,
                    resumeTicks = preferences.resumeTicksFor(route.resumePositionTicks),
                    officialRating = route.officialRating,
                    mediaSourceId = route.selection.mediaSourceId,
                    audioStreamIndex = route.selection.audioStreamIndex,
                    subtitleStreamIndex = route.selection.subtitleStreamIndex,
                    preferredMediaSourceName = route.selection.preferredMediaSourceName,
                    preferredAudioLanguage = route.selection.preferredAudioLanguage,
                    preferredSubtitleLanguage = route.selection.preferredSubtitleLanguage,
                    subtitleDeliveryPreference = route.selection.subtitleDeliveryPreference,
                    forceTranscoding = !preferences.directPlayEnabled,
                )
                val playbackRuntime = runtime.currentPlaybackRuntime()
                    ?: throw PlaybackAuthenticationRequiredException("No authenticated playback provider session.")
                val launchRequest = playbackRuntime.resolveForCommand(command = command) {
                    resolveLaunchPlaybackRequest(command)
                } ?: throw PlaybackAuthenticationRequiredException("No authenticated playback provider session.")
                PlaybackLaunchContract.requireResolved(command.toLaunchDescriptor(), launchRequest)
                val loadedEpisodes = viewModel.state.value.episodes
                val launchWithChain = if (loadedEpisodes.isNotEmpty() && launchRequest.launchContext != null) {
                    launchRequest.copy(
                        launchContext = launchRequest.launchContext.copy(
                            episodeChain = loadedEpisodes.map { episode ->
                                PlaybackEpisodeChainEntry(
                                    episode.id,
                                    episode.episodeIndex,
                                    episode.title,
                                )
                            },
                        ),
                    )
                } else {
                    launchRequest
                }
                pendingReturnFocus = currentFocusTarget()
                // Override dependencies may supply the player intent; otherwise PlayerActivity
                // builds it.
                val intent = runtimeDependencies?.playerIntentFactory?.invoke(this@ItemDetailActivity, launchWithChain)
                    ?: PlayerActivity.createIntent(this@ItemDetailActivity, launchWithChain)
                playerLauncher.launch(intent)
            } catch (error: PlaybackAuthenticationRequiredException) {
                // The session is cleared, keeping recent servers, before routing to the
                // session-expired screen.
                runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers = false)
                AndroidRootNavigator.sessionExpired(this@ItemDetailActivity)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation never reaches the
                // playback-failed toast below.
                throw error
            } catch (error: Throwable) {
                // Any other failure shows a short toast carrying the error message, empty when it
                // has none.
                Toast.makeText(
                    this@ItemDetailActivity,
                    getString(R.string.detail_status_playback_failed, error.message.orEmpty()),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * playedPercentage is position over runtime in percent, so 6,000 of 24,000 ticks gives 25.0;
     * it is null when the runtime is zero or negative.
     */
    private fun episodeCard(episode: ItemDetailEpisode): DetailEpisodeCard = DetailEpisodeCard(
        id = episode.id,
        code = episode.code,
        title = episode.title,
        fallbackSubtitle = formatRuntime(episode.runtimeTicks) ?: "",
        seasonIndex = episode.seasonIndex,
        episodeIndex = episode.episodeIndex,
        runtimeTicks = episode.runtimeTicks,
        artwork = episode.backdropArtwork,
        playedPercentage = if (episode.runtimeTicks > 0L) {
            episode.userData.playbackPositionTicks.toDouble() * 100.0 / episode.runtimeTicks.toDouble()
        } else {
            null
        },
        played = episode.userData.played,
        playbackPositionTicks = episode.userData.playbackPositionTicks,
        premiereDate = episode.premiereDate,
        overview = episode.overview,
    )

    /**
     * Anything other than auth and not-found, including non-error states, uses the network texts.
     */
    private fun errorTitle(state: ItemDetailVisualState): String = when (state) {
        ItemDetailVisualState.ErrorAuth -> getString(R.string.item_detail_error_auth_title)
        ItemDetailVisualState.ErrorNotFound -> getString(R.string.item_detail_error_not_found_title)
        else -> getString(R.string.item_detail_error_network_title)
    }

    private fun errorMessage(state: ItemDetailVisualState): String = when (state) {
        ItemDetailVisualState.ErrorAuth -> getString(R.string.item_detail_error_auth_message)
        ItemDetailVisualState.ErrorNotFound -> getString(R.string.item_detail_error_not_found_message)
        else -> getString(R.string.item_detail_error_network_message)
    }

    /**
     * Maps a popup kind back to its button's focus target; a null kind, when no popup was open,
     * gives no target.
     */
    private fun ItemDetailTrackKind?.focusFor(): ItemDetailFocusTarget? = when (this) {
        ItemDetailTrackKind.Version -> ItemDetailFocusTarget.Version
        ItemDetailTrackKind.Subtitle -> ItemDetailFocusTarget.Subtitle
        ItemDetailTrackKind.Audio -> ItemDetailFocusTarget.Audio
        null -> null
    }

    /**
     * The button each track kind's popup is anchored to.
     */
    private fun ItemDetailTrackKind.trackButton(): View = when (this) {
        ItemDetailTrackKind.Version -> version
        ItemDetailTrackKind.Subtitle -> subtitle
        ItemDetailTrackKind.Audio -> audio
    }

    /**
     * Ticks are ten million per second. For example, 54,000,000,000 ticks is 90 minutes, giving
     * the hours-minutes form with 1 and 30; anything under one minute returns null.
     */
    private fun formatRuntime(ticks: Long): String? {
        val minutes = (ticks / 10_000_000L / 60L)
        if (minutes <= 0L) return null
        return if (minutes >= 60L) {
            getString(R.string.detail_runtime_hours_minutes, minutes / 60L, minutes % 60L)
        } else {
            getString(R.string.detail_runtime_minutes_short, minutes)
        }
    }

    /**
     * For example, 37,250,000,000 ticks is 3,725 s, giving "1:02:05"; 750,000,000 ticks is 75 s,
     * giving "1:15".
     */
    private fun formatClock(ticks: Long): String {
        val seconds = ticks / 10_000_000L
        val hours = seconds / 3_600
        val minutes = seconds / 60 % 60
        val remainingSeconds = seconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, remainingSeconds)
        }
    }

    private fun rounded(color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = radiusDp.dp().toFloat()
        setColor(color)
    }

    /**
     * Truncates toward zero; 7 dp at density 1.5 gives 10 px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /**
     * The extension Int.dp() and this dp(Int) would otherwise both compile to dp(int) on the JVM.
     */
    @JvmName("dpOf")
    private fun dp(value: Int): Int = value.dp()

    /**
     * The row grows to fit the avatar, its margins and three text lines scaled by the current
     * interface scale, and never shrinks below the base row height.
     */
    private fun applyCastTypographyMetrics() {
        val interfaceScale = AppTypography.currentInterfaceScale()
        val baseRowHeight = dimen(R.dimen.item_detail_cast_row_height)
        val avatarSize = dimen(R.dimen.item_detail_cast_avatar_size)
        val textTopMargin = dimen(R.dimen.item_detail_cast_text_top)
        val textBottomMargin = dimen(R.dimen.item_detail_cast_text_gap)
        val characterHeight = fontLineHeight(R.dimen.item_detail_cast_character_size, R.font.inter_medium)
        val nameHeight = fontLineHeight(R.dimen.item_detail_cast_name_size, R.font.app_sans)
        val roleHeight = fontLineHeight(R.dimen.item_detail_cast_function_size, R.font.app_sans)
        val textStackHeight = avatarSize + textTopMargin + textBottomMargin * 2 +
            InterfaceLayoutMetrics.scaledPx(characterHeight + nameHeight + roleHeight, interfaceScale)
        applyStripRowHeight(castRow, maxOf(baseRowHeight, textStackHeight))
    }

    /**
     * Fits the image, title and support lines with their margins under the interface scale, plus
     * the focus inset on both sides, never below the base row height.
     */
    private fun applySimilarTypographyMetrics() {
        val interfaceScale = AppTypography.currentInterfaceScale()
        val baseRowHeight = dimen(R.dimen.item_detail_similar_row_height)
        val titleHeight = fontLineHeight(R.dimen.item_detail_similar_title_size, R.font.inter_semibold)
        val supportHeight = fontLineHeight(R.dimen.item_detail_similar_support_size, R.font.app_sans)
        val titleTopMargin = dimen(R.dimen.home_portrait_title_margin_top)
        val supportTopMargin = dimen(R.dimen.home_portrait_subtitle_margin_top)
        val textStackHeight = dimen(R.dimen.item_detail_similar_image_height) +
            InterfaceLayoutMetrics.scaledPx(titleHeight + titleTopMargin + supportHeight + supportTopMargin, interfaceScale)
        val outerFocusHeight = textStackHeight + dimen(R.dimen.item_detail_similar_row_focus_inset) * 2
        applyStripRowHeight(similarRow, maxOf(baseRowHeight, outerFocusHeight))
    }

    /**
     * Equality of these fields decides whether renderMediaInfo rebuilds its panels.
     */
    private data class MediaInfoRenderKey(
        val kind: ItemDetailKind,
        val sources: List<ItemDetailMediaSource>,
        val selectedSourceId: String?,
        val selectedAudioStreamIndex: Int?,
        val selectedSubtitleStreamIndex: Int?,
    )

    /**
     * Takes the larger of the top-to-bottom and ascent-to-descent extents, and never returns less
     * than 1.
     */
    private fun fontLineHeight(textSizeRes: Int, fontRes: Int): Int {
        val paint = Paint()
        paint.typeface = ResourcesCompat.getFont(this, fontRes)
        paint.textSize = resources.getDimension(textSizeRes)
        val metrics = paint.fontMetricsInt
        return maxOf(metrics.bottom - metrics.top, metrics.descent - metrics.ascent).coerceAtLeast(1)
    }

    /**
     * Layout params are written only on change, avoiding needless relayouts on every render; the
     * minimum height is kept equal to the same value.
     */
    private fun applyStripRowHeight(row: RecyclerView, grownRow: Int) {
        val lp = row.layoutParams
        if (lp.height != grownRow) {
            lp.height = grownRow
            row.layoutParams = lp
        }
        if (row.minimumHeight != grownRow) {
            row.minimumHeight = grownRow
        }
        row.setHasFixedSize(true)
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    private fun dimen(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

    // Walks up the view tree until the parent is found or the chain ends.
    private fun View.isDescendantOf(parent: ViewGroup): Boolean {
        var current: View? = this
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * The keys that count as selecting the avatar in its key listener.
     */
    private fun Int.isConfirmKey(): Boolean =
        this == KeyEvent.KEYCODE_DPAD_CENTER
            || this == KeyEvent.KEYCODE_ENTER
            || this == KeyEvent.KEYCODE_NUMPAD_ENTER
}
