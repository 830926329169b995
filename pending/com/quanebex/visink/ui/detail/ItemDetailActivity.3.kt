package com.quanebex.visink.ui.detail

import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.common.SourceCanvasScalePolicy
import com.quanebex.visink.ui.common.StatusClockView

class ItemDetailActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    private lateinit var content: LinearLayout
    private lateinit var detailScroll: ItemDetailScrollView
    private lateinit var heroBackdropFrame: ItemDetailBackdropFrameLayout
    private lateinit var actionFocusHalo: ItemDetailFocusHaloView
    private lateinit var backdrop: ItemDetailTopCropImageView
    private lateinit var atmosphere: ImageView
    private lateinit var breadcrumb: TextView
    private lateinit var clock: StatusClockView
    private lateinit var hero: View
    private lateinit var heroSkeleton: View
    private lateinit var sectionsSkeleton: View
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var overview: TextView
    private lateinit var primary: TextView
    private lateinit var version: TextView
    private lateinit var subtitle: TextView
    private lateinit var audio: TextView
    private lateinit var restart: TextView
    private lateinit var favorite: TextView
    private lateinit var watched: TextView
    private lateinit var search: TextView
    private lateinit var progressRow: View
    private lateinit var progressBar: ProgressBar
    private lateinit var progressLabel: TextView
    private lateinit var status: TextView
    private lateinit var seasonSection: View
    private lateinit var seasonSummary: TextView
    private lateinit var seasonChipScroll: HorizontalScrollView
    private lateinit var seasonChipRow: LinearLayout
    private lateinit var episodeRangeScroll: HorizontalScrollView
    private lateinit var episodeRangeRow: LinearLayout
    private lateinit var episodeRow: RecyclerView
    private lateinit var similarSection: View
    private lateinit var similarSubtitle: TextView
    private lateinit var similarRow: RecyclerView
    private lateinit var similarEmpty: TextView
    private lateinit var castSection: View
    private lateinit var castRow: RecyclerView
    private lateinit var castEmpty: TextView
    private lateinit var mediaInfoSection: View
    private lateinit var mediaInfoSubtitle: TextView
    private lateinit var mediaInfoRow: RecyclerView
    private lateinit var avatar: TopNavAvatarView
    private lateinit var sessionIdentity: ProviderSessionIdentity
    private lateinit var logo: ImageView
    private lateinit var errorBanner: LinearLayout
    private lateinit var errorBannerMessage: TextView
    private lateinit var errorBannerRetry: TextView
    /**
     * Stays 1 until the posted layout task runs, so scroll events before then move the backdrop
     * unscaled.
     */
    private var canvasScale: Float = 1f
    /**
     * Kept so the layout listener and the posted scale task can bind the current image again.
     */
    private var latestBackdropUrl: String? = null
    private var latestAtmosphereUrl: String? = null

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
        errorBannerRetry.setOnClickListener { viewModel.retry() }
        // Re-bind the image when its view changes size.
        val layoutListener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return@OnLayoutChangeListener
            // One listener serves both views, so it dispatches by view identity.
            when (view) {
                backdrop -> bindBackdropIfNeeded(latestBackdropUrl)
                atmosphere -> bindAtmosphereIfNeeded(latestAtmosphereUrl)
            }
        }
        backdrop.addOnLayoutChangeListener(layoutListener)
        atmosphere.addOnLayoutChangeListener(layoutListener)
    }

    private fun configureCurrentRuntimeLayout() {
        // Width and height are zero until the first layout pass, so the scale is computed in a
        // posted task that runs after the root is measured.
        root.post {
            canvasScale = SourceCanvasScalePolicy.transformScale(
                root.width,
                root.height,
                resources.displayMetrics.density,
                1920f,
                1080f
            )
            // A top-left pivot makes scaling shrink or grow from the origin. The default centre
            // pivot would shift the content off the left and top edges.
            content.pivotX = 0f
            content.pivotY = 0f
            content.scaleX = canvasScale
            content.scaleY = canvasScale
            // The images are bound again with the latest URLs now that the real size and scale are
            // known.
            bindBackdropIfNeeded(latestBackdropUrl)
            bindAtmosphereIfNeeded(latestAtmosphereUrl)
        }

        if (ItemDetailAcceptanceOverrides.isVisualFixture(intent)) {
            // Visual fixtures get fixed clock text, taken from the intent extra when present,
            // otherwise a default chosen by kind.
            clock.setOverrideText(intent.getStringExtra("item_detail_clock_text") ?: if (kind == ItemDetailKind.Series) "21:55" else "22:08")
        } else {
            clock.setOverrideText(null)
        }
        avatar.bind(sessionIdentity)
        search.contentDescription = getString(R.string.item_detail_search)
        detailScroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            // Keep the page pinned to the top while the rest viewport is locked.
            if (detailScroll.restViewportLocked) {
                // Skipped while a page scroll is animating so the correction doesn't fight it. The
                // scrollY check stops it once the page is back at the top.
                if (!detailScroll.isPageScrollRunning && scrollY != 0) {
                    detailScroll.scrollPageTo(0)
                }
            }
            // Content is scaled but the scroll offset stays in unscaled units, so the backdrop
            // moves by the scaled amount. For example, scrollY 200 at scale 0.5 lifts the frame
            // 100 px, keeping it in step with the visible content.
            heroBackdropFrame.translationY = -detailScroll.scrollY * canvasScale
            val focused = currentFocus
            // Checked on every scroll because the focused action moves with the page. The halo
            // shows only for a visible hero action.
            if (focused != null && focused in heroActions() && focused.visibility == View.VISIBLE) {
                actionFocusHalo.showFor(focused)
            } else {
                actionFocusHalo.hide()
            }
        }
        // Narrows overview glyphs horizontally, more for movies than for other kinds.
        overview.textScaleX = if (kind == ItemDetailKind.Movie) 0.94f else 0.99f
        // Shifts the movie progress bar down by half a dp in pixels, for example 1 px at density
        // 2.
        progressBar.translationY = if (kind == ItemDetailKind.Movie) resources.displayMetrics.density * 0.5f else 0f
        // Assigning the params back through the setter makes the view request a new layout with
        // the changed width.
        meta.layoutParams = meta.layoutParams.apply {
            width = dimen(
                if (kind == ItemDetailKind.Movie) R.dimen.item_detail_meta_width_movie
                else R.dimen.item_detail_meta_width
            )
        }
    }

}
