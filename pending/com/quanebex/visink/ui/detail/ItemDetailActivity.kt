package com.quanebex.visink.ui.detail

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.detail.ItemDetailEpisode
import com.quanebex.visink.core.detail.ItemDetailEpisodeJumpRange
import com.quanebex.visink.core.detail.ItemDetailFocusTarget
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailPerson
import com.quanebex.visink.core.detail.ItemDetailSummary
import com.quanebex.visink.core.detail.ItemDetailTrackKind
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.core.player.PlaybackReturnRefresh
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.CastAdapter
import com.quanebex.visink.ui.CastCard
import com.quanebex.visink.ui.DetailEpisodeAdapter
import com.quanebex.visink.ui.DetailEpisodeCard
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.common.StatusClockView
import com.quanebex.visink.ui.navigation.AndroidRootNavigator

// Part of the ItemDetailActivity class: its constants, view and state fields,
// the lazily built runtime, gateway, item id, kind and view model, the activity
// result launchers, and the resume, destroy and create lifecycle steps.
// Members used here but declared in other parts of the class:
//   private fun bindViews()
//   private fun configureCurrentRuntimeLayout()
//   private fun setupRows()
//   private fun setupActions()
//   private fun setupBackHandling()
//   private fun setupAccountOverlay()
//   private fun observeState()
//   private fun requestFocusTarget(target: ItemDetailFocusTarget)
//   private class MediaInfoRenderKey
class ItemDetailActivity : AppCompatActivity() {
    companion object {
        /**
         * Fixed view ids, six season slots in order; the same pattern holds for cast, similar and
         * track options.
         */
        private val SEASON_IDS = intArrayOf(
            R.id.item_detail_season_0,
            R.id.item_detail_season_1,
            R.id.item_detail_season_2,
            R.id.item_detail_season_3,
            R.id.item_detail_season_4,
            R.id.item_detail_season_5,
        )

        private val CAST_IDS = intArrayOf(
            R.id.item_detail_cast_0,
            R.id.item_detail_cast_1,
            R.id.item_detail_cast_2,
            R.id.item_detail_cast_3,
            R.id.item_detail_cast_4,
            R.id.item_detail_cast_5,
        )

        private val SIMILAR_IDS = intArrayOf(
            R.id.item_detail_similar_0,
            R.id.item_detail_similar_1,
            R.id.item_detail_similar_2,
            R.id.item_detail_similar_3,
            R.id.item_detail_similar_4,
            R.id.item_detail_similar_5,
        )

        /**
         * Media info has twelve fixed slots rather than six.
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

        private val TRACK_OPTION_IDS = intArrayOf(
            R.id.item_detail_track_option_0,
            R.id.item_detail_track_option_1,
            R.id.item_detail_track_option_2,
            R.id.item_detail_track_option_3,
            R.id.item_detail_track_option_4,
            R.id.item_detail_track_option_5,
        )

        /**
         * These are the visual states treated as errors.
         */
        private val ERROR_STATES = setOf(
            ItemDetailVisualState.ErrorAuth,
            ItemDetailVisualState.ErrorNotFound,
            ItemDetailVisualState.ErrorNetwork,
        )

        private const val EXTRA_ITEM_ID = "item_detail_item_id"

        private const val EXTRA_KIND = "item_detail_kind"

        private const val KIND_MOVIE = "movie"

        private const val KIND_SERIES = "series"

        /**
         * Design canvas size in pixels; canvasScale starts at 1 until layout configuration sets
         * it.
         */
        private const val DESIGN_WIDTH_PX = 1920f

        private const val DESIGN_HEIGHT_PX = 1080f
    }

    /**
     * This falls back to a freshly created runtime when the application context is not a
     * VisInkApplication.
     */
    internal val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(applicationContext)
    }

    private val playbackPreferencesGateway by lazy { runtime.playbackPreferences }

    internal var runtimeDependencies: ItemDetailRuntimeDependencies? = null

    /**
     * A missing extra becomes an empty string, which onCreate treats as blank and finishes on.
     */
    private val itemId by lazy { intent.getStringExtra(EXTRA_ITEM_ID).orEmpty() }

    private val kind by lazy {
        // Any kind extra other than "movie", including a missing one, opens the page as a series.
        if (intent.getStringExtra(EXTRA_KIND) == KIND_MOVIE) ItemDetailKind.Movie else ItemDetailKind.Series
    }

    internal val viewModel: ItemDetailViewModel by viewModels {
        // The factory reads itemId, kind and runtimeDependencies only when the view model is first
        // touched, so onCreate must assign runtimeDependencies before observeState or anything
        // else reaches viewModel.
        ItemDetailViewModel.Factory(runtime, itemId, kind, runtimeDependencies)
    }

    private lateinit var detailScroll: ItemDetailScrollView

    private lateinit var content: LinearLayout

    private lateinit var root: FrameLayout

    private lateinit var hero: View

    internal lateinit var backdrop: ItemDetailTopCropImageView

    private lateinit var heroBackdropFrame: ItemDetailBackdropFrameLayout

    private var backdropRequestKey: String? = null

    private var backdropRequestBound = false

    private lateinit var atmosphere: ImageView

    internal var atmosphereRequestKey: String? = null

    internal var atmosphereRequestBound = false

    private lateinit var logo: ImageView

    private lateinit var status: TextView

    private lateinit var clock: StatusClockView

    private lateinit var avatar: TopNavAvatarView

    private lateinit var primary: TextView

    private lateinit var pinnedHeroAction: View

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

    private var trackPopup: AppCompatDialog? = null

    private var trackPopupKind: ItemDetailTrackKind? = null

    private var dismissingTrackPopup = false

    private var trackPopupAttachRetryPending = false

    private val seasonViews = LinkedHashMap<Int, TextView>()

    private val extraSeasonChips = mutableListOf<TextView>()

    private val episodeRangeViews = LinkedHashMap<Int, TextView>()

    private var renderedSeasonIds = emptyList<String>()

    private var renderedEpisodeRangeKey = emptyList<Pair<String, Int>>()

    private var episodeJumpRanges = emptyList<ItemDetailEpisodeJumpRange>()

    private var renderedMediaInfoKey: MediaInfoRenderKey? = null

    private var renderedMediaInfoPanels = emptyList<ItemDetailMediaInfoPanel>()

    private var renderedEpisodeSource: List<ItemDetailEpisode>? = null

    private var renderedEpisodeCards = emptyList<DetailEpisodeCard>()

    private lateinit var episodeAdapter: DetailEpisodeAdapter

    private lateinit var mediaInfoAdapter: ItemDetailMediaInfoAdapter

    private var scrolledEpisodesKey: String? = null

    private var activeEpisodeIndex = 0

    private var renderedPeopleSource: List<ItemDetailPerson>? = null

    private var renderedPeopleCards = emptyList<CastCard>()

    private lateinit var castAdapter: CastAdapter

    private var renderedSimilarSource: List<ItemDetailSummary>? = null

    private var renderedSimilarCards = emptyList<DetailSimilarCard>()

    private lateinit var similarAdapter: DetailSimilarAdapter

    private var pendingReturnFocus: ItemDetailFocusTarget? = null

    private var initialFocusApplied = false

    private var prefetchedPlayTargetId: String? = null

    private var canvasScale = 1f

    private var sessionIdentity: ProviderSessionIdentity? = null

    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (MainActivity.selectedPrimaryPage(result.data) != null) {
            accountOverlay.cancelExternalRouteFocusRestore()
        }
        AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) {
            // Posted so the avatar takes focus after the returning layout pass.
            avatar.post { avatar.requestFocus() }
        }
    }

    private val playerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val progressMayHaveChanged =
            result.data?.getBooleanExtra("visink.playback_progress_may_have_changed", false) == true
        // PlaybackReturnRefresh decides whether a reload is needed; the view model refreshes only
        // when it says so.
        if (PlaybackReturnRefresh.shouldRefresh(progressMayHaveChanged)) {
            viewModel.refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before setContentView, so no lateinit view is bound on this path. onResume
        // and onDestroy touch only nullable fields, which stay null here.
        if (itemId.isBlank()) {
            // 缺少 item id 时直接结束页面。
            finish()
            return
        }
        val dependencies = ItemDetailAcceptanceOverrides.resolveOrNull(intent)
        // Overrides may carry their own session identity; otherwise the runtime's current session is used.
        runtimeDependencies = dependencies
        // Overrides may carry their own session identity; otherwise the runtime's current session
        // is used.
        val resolvedSessionIdentity = dependencies?.sessionIdentity ?: runtime.currentSessionIdentity()
        // Without a session the page is never laid out; the navigator takes over and
        // sessionIdentity stays null.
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

    override fun onResume() {
        super.onResume()
        val identity = sessionIdentity
        // Only runs without overrides use the live session check, since an override identity is
        // fixed. If the navigator recreates the activity, pending focus is left alone because this
        // instance is going away.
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
        pendingReturnFocus?.let {
            // The field is cleared before focusing so a later resume does not apply the same
            // target again.
            pendingReturnFocus = null
            requestFocusTarget(it)
        }
    }

    override fun onDestroy() {
        // Stop the skeleton animation and close the track popup before the activity goes away.
        sectionsSkeletonAnimator?.cancel()
        sectionsSkeletonAnimator = null
        // The flag is true only while dismiss() runs, so anything reacting to this dismissal can
        // tell it comes from teardown.
        dismissingTrackPopup = true
        trackPopup?.dismiss()
        trackPopup = null
        dismissingTrackPopup = false
        super.onDestroy()
    }
}
