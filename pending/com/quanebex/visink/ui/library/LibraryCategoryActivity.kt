package com.quanebex.visink.ui.library

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.util.CoilUtils
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFlowState
import com.quanebex.visink.core.library.LibraryItem
import com.quanebex.visink.core.library.LibraryOverlay
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.HomeAtmosphereBaseView
import com.quanebex.visink.ui.HomeAtmosphereTintView
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.common.StatusClockView
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import kotlinx.coroutines.launch

class LibraryCategoryActivity : AppCompatActivity() {

    // ── 成员变量 ──

    private lateinit var sessionIdentity: ProviderSessionIdentity
    private var previewMode = PreviewMode.NONE

    // 设置页返回主页面时，让头像重新获得焦点
    private val accountSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (MainActivity.selectedPrimaryPage(result.data) != null) {
                // The overlay view may be absent, so the focus-restore cancel is skipped when it
                // is null.
                val overlay: AccountMenuOverlayView? = findViewById(R.id.account_menu_overlay)
                overlay?.cancelExternalRouteFocusRestore()
            }
            AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) {
                // The 300 ms delay lets the returning screen settle before the avatar takes focus.
                avatarView.postDelayed({
                    avatarView.isFocusableInTouchMode = true
                    avatarView.requestFocus()
                }, 300L)
            }
        }

    // ── Views ──

    private lateinit var clockView: StatusClockView
    private lateinit var avatarView: TopNavAvatarView
    private var navHome: TextView? = null
    private var navSearch: TextView? = null
    private var navMine: TextView? = null
    private var atmosphereBase: HomeAtmosphereBaseView? = null
    private var atmosphereContainer: View? = null
    private lateinit var atmosphereBroad: ImageView
    private lateinit var atmosphereDetail: ImageView
    private var atmosphereTint: HomeAtmosphereTintView? = null
    private var ambientBackground: View? = null
    private var rootView: View? = null
    private var pageChromeViews: List<View>? = null

    private lateinit var titleView: TextView
    private lateinit var countView: TextView

    private var chipRow: ChipFlowLayout? = null
    private var sortBtn: TextView? = null
    private var grid: LibraryCategoryGridView? = null
    private var loading: LibraryLoadingSkeletonView? = null
    private var emptyContainer: LinearLayout? = null
    private var emptyMsg: TextView? = null
    private var errorContainer: LinearLayout? = null
    private var errorMsg: TextView? = null
    private var errorRetry: TextView? = null

    private var overlayContainer: View? = null
    private var overlayPanel: View? = null
    private var overlayIcon: ImageView? = null
    private var overlayTitle: TextView? = null
    private var overlaySubtitle: TextView? = null
    private var overlayDivider: View? = null
    private var overlayOptions: LinearLayout? = null
    private var overlayFocusRestore: View? = null
    private lateinit var libraryFlow: LibraryFlowState
    private var renderedOverlay: LibraryOverlay? = null
    private var pendingLibraryFocusId: Int? = null
    private var renderedFlowItemsSource: List<LibraryItem>? = null
    // ── 数据 ──

    private val runtime by lazy {
        (applicationContext as? VisInkApplication)?.runtime
            ?: VisInkRuntime.create(applicationContext)
    }
    private var collectionParentId: String? = null
    private var collectionTitle = ""

    private var adapter: LibraryCategoryCardAdapter? = null
    private val loadedItems = mutableListOf<LibraryCategoryCard>()

    // ── 筛选配置 ──

    private var settings = LibraryBrowseSettings()

    // ── Chip ──

    private lateinit var chipDefs: List<ChipDef>
    private val chipViews = mutableListOf<TextView>()
    private var renderedChipSignature: String? = null

    /**
     * loadedOffset is where the next page starts; totalCount is the server total used to stop
     * paging.
     */
    private var loadedOffset = 0
    private var totalCount = 0
    private var isPageLoading = false
    /**
     * These flags make each initial focus request happen at most once per screen.
     */
    private var awaitingInitialPosterFocus = false
    private var didRequestInitialPosterFocus = false
    private var initialPosterFocusAttempts = 0
    private var didRequestInitialLoadingFocus = false
    private var didRequestInitialEmptyFocus = false

    // ── 入口参数 ──

    /** 分类容器是否包含集合；键缺失时为 false。 */
    private var containsCollections = false

    /** 是否列出集合内的条目；键缺失时为 false。 */
    private var listsCollectionItems = false

    private var didApplyFlowPreviewState = false
    private var usesLegacyFlow = true
    private var renderedFlowCards: List<LibraryCategoryCard> = emptyList()

    private var renderedDesignPoseToolbar = false
    private var renderedAtmosphereArtwork: ArtworkResource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previewMode = PreviewMode.NONE
        if (previewMode == PreviewMode.NONE) {
            val session = runtime.currentSessionIdentity()
            // With no session the screen stops here, before setContentView, so views, chips and
            // the flow stay unset and later callbacks must guard them.
            if (session == null) {
                AndroidRootNavigator.sessionExpired(this)
                return
            }
            sessionIdentity = session
        } else {
            sessionIdentity = previewSessionIdentity()
        }

        setContentView(R.layout.screen_library_category)
        bindViews()

        // Without the extra, only flow previews get a fallback id; otherwise the id stays null and
        // the legacy path is chosen.
        collectionParentId = intent.getStringExtra(EXTRA_PARENT_ID)
            ?: if (previewMode.isFlowPreview()) "debug-library" else null
        containsCollections = intent.getBooleanExtra(EXTRA_CONTAINS_COLLECTIONS, false)
        listsCollectionItems = intent.getBooleanExtra(EXTRA_LISTS_COLLECTION_ITEMS, false)
        // A missing title shows the default string and is also kept as collectionTitle.
        val title = intent.getStringExtra(EXTRA_TITLE)
            ?: getString(R.string.libcat_empty_default)
        collectionTitle = title
        titleView.text = title
        countView.text = ""

        when (previewMode) {
            PreviewMode.NONE -> {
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
        // The flow path needs a non-blank parent id outside flow previews; any preview, an
        // acceptance override or a missing id selects the legacy path.
        usesLegacyFlow =
            !previewMode.isFlowPreview() &&
                (previewMode != PreviewMode.NONE ||
                    LibraryCategoryAcceptanceOverrides.hasOverride() ||
                    collectionParentId.isNullOrBlank())
        // Only the flow path moves the sort trigger into the toolbar; the legacy path leaves it in
        // place.
        if (!usesLegacyFlow) {
            moveSortTriggerIntoToolbar()
        }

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
            // Returning here keeps the legacy path from creating or collecting LibraryFlowState,
            // so libraryFlow stays uninitialized.
            return
        }

        initializeLibraryFlow()
        setupGrid()
        wireSortBtn()
        wireEmptyActions()

        // The collector is launched before the initial load so state emitted by that load reaches
        // renderLibraryState.
        lifecycleScope.launch {
            libraryFlow.uiState.collect { state -> renderLibraryState(state) }
        }
        lifecycleScope.launch {
            libraryFlow.loadInitialContent()
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreate can return before sessionIdentity is set, so the session check runs only once
        // it is initialized.
        if (previewMode == PreviewMode.NONE && ::sessionIdentity.isInitialized) {
            AndroidRootNavigator.recreateIfSessionChanged(
                this,
                sessionIdentity,
                runtime.currentSessionIdentity()
            )
        }
    }

    override fun onDestroy() {
        // Checks only atmosphereBroad; atmosphereDetail is assumed to be bound whenever
        // atmosphereBroad is, and neither is bound after the early return in onCreate.
        if (::atmosphereBroad.isInitialized) {
            CoilUtils.dispose(atmosphereBroad)
            CoilUtils.dispose(atmosphereDetail)
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // In the flow path, back first closes an open overlay and restores focus; the activity
        // closes only when no overlay is showing.
        if (!usesLegacyFlow) {
            // libraryFlow is unset when onCreate returned early.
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

    companion object {
        const val EXTRA_PARENT_ID = "libcat_parent_id"
        const val EXTRA_TITLE = "libcat_title"
        const val EXTRA_CONTAINS_COLLECTIONS = "libcat_contains_collections"
        const val EXTRA_LISTS_COLLECTION_ITEMS = "libcat_lists_collection_items"
        /**
         * One page of 60 cards fills 10 rows of the 6-column grid.
         */
        private const val PAGE_SIZE = 60
        /**
         * Prefetch starts 12 cards (two rows) before the end of the loaded items.
         */
        private const val PAGE_PREFETCH_THRESHOLD = 12
        private const val GRID_SPAN = 6
        /**
         * Initial focus is retried at most 12 times, 32 ms apart, giving up after about 384 ms.
         */
        private const val MAX_INITIAL_FOCUS_ATTEMPTS = 12
        private const val INITIAL_FOCUS_RETRY_DELAY_MS = 32L
        private val DESIGN_POSE_SORT_OPTIONS = listOf(
            "最近添加", "上映日期", "年份", "名称", "IMDb 评分", "观看次数", "随机"
        )
        private const val DESIGN_POSE_CHIP_FOCUS_SCALE = 1.05f
        private const val DESIGN_POSE_POSTER_INDEX = 2
    }
}
