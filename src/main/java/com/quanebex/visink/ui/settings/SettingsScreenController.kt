/*
 * Builds and drives a D-pad settings screen inside an existing layout. A rail of four category
 * entries sits beside one detail panel per category, and the panels and their rows are created in
 * code. Construction rebuilds the rail, replaces older panels, creates the rows, a picker and a
 * slider overlay and an explicit focus graph, then shows Appearance. Playback values arrive
 * through render and leave as SettingsPlaybackAction callbacks, while appearance, home, language
 * and search settings are loaded and saved directly through the runtime's stores. Each overlay
 * records the row that opened it and turns off the base focusables while open. On close it hands
 * focus back to that row, and handleBack closes one layer per call.
 */
package com.quanebex.visink.ui.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.FontRes
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.AppLocaleController
import com.quanebex.visink.displayName
import com.quanebex.visink.core.home.HomeAppearancePersistenceResult
import com.quanebex.visink.core.home.HomeAppearancePreferences
import com.quanebex.visink.core.localization.AppLanguage
import com.quanebex.visink.core.localization.AppLanguagePreferenceWriteResult
import com.quanebex.visink.core.player.BitrateCap
import com.quanebex.visink.core.player.PlaybackPreferences
import com.quanebex.visink.core.quality.ProductionContentPolicy
import com.quanebex.visink.core.search.SearchScopePreference
import com.quanebex.visink.core.search.SearchScopePreferenceWriteResult
import com.quanebex.visink.core.settings.AppAppearancePersistenceResult
import com.quanebex.visink.core.settings.AppAppearancePreferences
import com.quanebex.visink.core.settings.AppDiskCacheClearResult
import com.quanebex.visink.core.settings.AppDiskCacheGateway
import com.quanebex.visink.core.settings.AppSkin
import com.quanebex.visink.core.settings.InterfaceTextSize
import com.quanebex.visink.core.settings.SettingsPlaybackAction
import com.quanebex.visink.core.settings.SettingsPlaybackEffect
import com.quanebex.visink.ui.navigation.PrimaryTopNavigationView
import com.quanebex.visink.ui.typography.AppTypography
import com.quanebex.visink.ui.typography.InterfaceLayoutMetrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The controller keeps no playback state of its own beyond the last render: onPlaybackAction
 * reports whether a change was stored, and onAppearanceApplied is invoked only after an appearance
 * save succeeds. It expects root to already contain the rail, its rows and the About views it
 * looks up by id.
 */
internal class SettingsScreenController(
    private val activity: AppCompatActivity,
    private val root: ViewGroup,
    private val topNavigation: PrimaryTopNavigationView,
    private val runtime: VisInkRuntime,
    private val localeController: AppLocaleController,
    private val onPlaybackAction: (SettingsPlaybackAction) -> SettingsPlaybackEffect,
    private val onAppearanceApplied: (AppAppearancePreferences) -> Unit
) {

/**
 * Named screen setups that applyAcceptanceVisualState can reproduce; each id is the string form
 * that fromId accepts.
 */
enum class AcceptanceVisualState(val id: String) {
    FocusedAppearanceCategory("focused_appearance_category"),
    FocusedAppearanceSkin("focused_appearance_skin"),
    FocusedPlaybackBitrate("focused_playback_bitrate"),
    PlaybackSeekStepPicker("playback_seek_step_picker"),
    PlaybackSubtitleScaleSlider("playback_subtitle_scale_slider"),
    PlaybackLastRowScrolled("playback_last_row_scrolled"),
    FocusedSearchAggregate("focused_search_aggregate"),
    SubscriptionNotConfigured("subscription_not_configured"),
    SubscriptionExpired("subscription_expired"),
    SyncOmittedFocusGraph("sync_omitted_focus_graph");

    companion object {
        /**
         * Matches the id exactly; null or an unknown id yields FocusedAppearanceCategory rather
         * than failing, e.g. "playback_seek_step_picker" gives PlaybackSeekStepPicker while "seek"
         * gives FocusedAppearanceCategory.
         */
        fun fromId(raw: String?): AcceptanceVisualState =
            entries.firstOrNull { it.id == raw } ?: FocusedAppearanceCategory
    }
}

    /**
     * Entry order is the rail's Up/Down chain in installFocusGraph: each entry points to its
     * neighbours in this order.
     */
    enum class Category { Appearance, Playback, General, About }

    private val rail = root.findViewById<LinearLayout>(R.id.settings_rail)
    private val settingsTitleBlock = root.findViewById<View>(R.id.settings_title_block)
    private val settingsTitle = root.findViewById<TextView>(R.id.settings_title)
    /**
     * Insertion order of this linked map is the order in which configureRailHierarchy re-adds the
     * rows and syncRailColors walks them. These lookups run before the init block because property
     * initialisers declared above it execute first.
     */
    private val railRows = linkedMapOf(
        Category.Appearance to root.findViewById<View>(R.id.settings_rail_appearance),
        Category.Playback to root.findViewById<View>(R.id.settings_rail_playback),
        Category.General to root.findViewById<View>(R.id.settings_rail_general),
        Category.About to root.findViewById<View>(R.id.settings_rail_about)
    )
    /**
     * The About detail comes from the layout rather than createPanel; the created panels are
     * inserted in front of it in root's child order.
     */
    private val aboutPanel = root.findViewById<View>(R.id.settings_about_detail)
    /**
     * Inflated confirm dialog; configureClearCacheOverlay wires its buttons and keys, and
     * openClearCacheConfirm shows it.
     */
    private val clearCacheOverlay = root.findViewById<View>(
        R.id.settings_clear_cache_overlay
    )
    private val clearCacheCancel = root.findViewById<TextView>(
        R.id.settings_clear_cache_cancel
    )
    private val clearCacheConfirm = root.findViewById<TextView>(
        R.id.settings_clear_cache_confirm
    )
    /**
     * Its text is filled lazily on first open, tracked by aboutNoticesLoaded.
     */
    private val aboutNoticesOverlay = root.findViewById<View>(
        R.id.settings_about_notices_overlay
    )
    private val aboutNoticesContent = root.findViewById<ScrollView>(
        R.id.settings_about_notices_content
    )
    private val aboutNoticesText = root.findViewById<TextView>(
        R.id.settings_about_notices_text
    )
    private val aboutNoticesClose = root.findViewById<TextView>(
        R.id.settings_about_notices_close
    )
    private val aboutNoticesRow = root.findViewById<View>(
        R.id.settings_about_third_party_row
    )
    /**
     * Clicking starts appUpdateController's check, and the row is the focus target when that
     * controller finishes.
     */
    private val aboutUpdateRow = root.findViewById<View>(
        R.id.settings_about_update_row
    )

    /**
     * Assigned in init by createPanel; each panel holds its rows inside a weighted scroll frame.
     */
    private val appearancePanel: Panel
    private val playbackPanel: Panel
    private val generalPanel: Panel
    /**
     * Display order of each category's rows, which is also their Up/Down chain; rows(category)
     * returns these lists and About has none.
     */
    private val appearanceRows = mutableListOf<Row>()
    private val playbackRows = mutableListOf<Row>()
    private val generalRows = mutableListOf<Row>()
    /**
     * Every rail entry, content row and About row that setBaseFocusable switches; overlays turn
     * them off while open so D-pad focus cannot leave the overlay.
     */
    private val baseFocusables = mutableListOf<View>()

    /**
     * Reported by activeCategoryName so the host can bring it back through restoreCategory.
     */
    private var activeCategory = Category.Appearance
    /**
     * Sanitised preferences from the last render call; the bitrate, seek step and subtitle pickers
     * take their current selection from it, so it is only as fresh as that call.
     */
    private var renderedPlayback = PlaybackPreferences()
    /**
     * The row that opened the current picker, slider or clear-cache dialog; close paths read and
     * clear it to hand focus back.
     */
    private var overlayTrigger: View? = null
    /**
     * Set when the slider opens, invoked only when it closes with commit = true, and cleared on
     * every close.
     */
    private var subtitleCommit: ((Int) -> Unit)? = null
    /**
     * Percent shown while the slider is open; the 50 + progress mapping keeps it within 50..150.
     */
    private var subtitleDraft = 100
    /**
     * Guards the one-time load of bundled notices in openAboutNotices.
     */
    private var aboutNoticesLoaded = false
    /**
     * True from confirmation until the IO clear returns; while set, the dialog cannot be reopened,
     * closed or confirmed again.
     */
    private var clearingCache = false
    /**
     * Most recently focused rail entry or content row; requestContentFocus returns there when it
     * is still usable.
     */
    private var lastContentFocus: View? = null
    /**
     * View id to refocus after the next render. It is set before a language change or by
     * restoreConfigurationFocus, and cleared only once that view has actually taken focus.
     */
    private var pendingConfigurationFocusId: Int? = null
    /**
     * Set whenever handleBack closes something, so the following handleBack call with nothing open
     * is still reported as handled once.
     */
    private var consumeNextBackUp = false

    /**
     * Created in configureAbout during init; handleBack and the update row's click depend on it.
     */
    private lateinit var appUpdateController: AppUpdateSettingsController

    /**
     * These row fields are assigned by the build*Rows methods in init, before any render method
     * reads them.
     */
    private lateinit var skinRow: Row
    private lateinit var textSizeRow: Row
    private lateinit var immersiveRow: Row
    private lateinit var keepAwakeRow: Row
    private lateinit var languageRow: Row

    private lateinit var bitrateRow: Row
    private lateinit var seekStepRow: Row
    private lateinit var subtitleSizeRow: Row
    private lateinit var hardwareRow: Row
    private lateinit var directPlayRow: Row
    private lateinit var skipIntroRow: Row
    private lateinit var skipOutroRow: Row
    private lateinit var autoNextRow: Row
    private lateinit var resumeRow: Row
    private lateinit var episodePreviewRow: Row
    private lateinit var clearCacheRow: Row
    private lateinit var aggregateSearchRow: Row

    /**
     * The overlays are built after the rows, so they are added to root later and draw above them;
     * opening still calls bringToFront.
     */
    private val selectionOverlay: FrameLayout
    private val selectionOptions: LinearLayout
    private val sliderOverlay: FrameLayout
    private val sliderValue: TextView
    private val subtitleSlider: SeekBar

    /**
     * Order matters here. The rail is rebuilt and legacy panels are removed before createPanel
     * reuses their ids. Rows need their panels, and the focus graph needs every row and the About
     * views. activate runs before the first renders so that exactly one panel is visible.
     */
    init {
        configureRailHierarchy()

        // Must precede createPanel: the new panels take the ids settings_detail and
        // settings_appearance_detail, and the bitrate row's halo reuses the removed halo id, so
        // removing first leaves one view per id in root.
        removeLegacyPanels()

        appearancePanel = createPanel(
            R.id.settings_appearance_detail,
            R.string.settings_category_appearance,
            R.string.settings_appearance_detail_subtitle,
            R.id.settings_appearance_detail_title,
            R.id.settings_appearance_detail_subtitle
        )

        playbackPanel = createPanel(
            R.id.settings_detail,
            R.string.settings_category_playback,
            R.string.settings_playback_detail_subtitle,
            R.id.settings_playback_detail_title,
            R.id.settings_playback_detail_subtitle
        )

        generalPanel = createPanel(
            R.id.settings_general_detail,
            R.string.settings_category_general,
            R.string.settings_general_detail_subtitle,
            R.id.settings_general_detail_title,
            R.id.settings_general_detail_subtitle
        )

        // Each builder fills its lateinit fields, adds the rows to its panel and attaches click
        // listeners.
        buildAppearanceRows()
        buildPlaybackRows()
        buildGeneralRows()
        configureClearCacheOverlay()

        // The lookups find views by the ids assigned inside the builders.
        selectionOverlay = buildSelectionOverlay()
        selectionOptions = selectionOverlay.findViewById(R.id.settings_selection_options)
        sliderOverlay = buildSliderOverlay()
        sliderValue = sliderOverlay.findViewById(R.id.settings_subtitle_slider_value)
        subtitleSlider = sliderOverlay.findViewById(R.id.settings_subtitle_slider)

        // Also creates appUpdateController and registers the About rows as base focusables before
        // the focus graph is installed.
        configureAbout()
        installFocusGraph()
        configureResponsiveTitleBounds()
        // Only appearance and general values are filled here; playback rows stay empty until
        // render(playback) is first called.
        activate(Category.Appearance)
        renderAppearance()
        renderGeneral()
    }

    /**
     * Resolved on each access and falls back to AppDiskCacheGateway.Unavailable when the
     * application is not a VisInkApplication.
     */
    internal val diskCache: AppDiskCacheGateway
        get() = (activity.application as? VisInkApplication)?.diskCache
            ?: AppDiskCacheGateway.Unavailable

    /**
     * Full refresh entry point. It stores the sanitised playback preferences, updates every
     * playback row, and re-reads the other stores through renderAppearance and renderGeneral. It
     * then refreshes About and the rail colours, and finally tries the pending configuration
     * focus.
     */
    fun render(playback: PlaybackPreferences) {
        renderedPlayback = playback.sanitized()
        bitrateRow.value?.text = bitrateLabel(renderedPlayback.bitrateCap)
        // Milliseconds are shown as whole seconds by integer division, e.g. 15000 becomes 15 and
        // 1500 becomes 1.
        seekStepRow.value?.text = activity.getString(
            R.string.settings_seek_step_value,
            renderedPlayback.seekStepMs / 1000L
        )
        subtitleSizeRow.value?.text = activity.getString(
            R.string.settings_subtitle_size_value,
            renderedPlayback.subtitleScalePercent
        )
        // Toggles only mirror the rendered value; their clicks dispatch actions, and the new state
        // appears when the host calls render again.
        bindToggle(hardwareRow, renderedPlayback.hardwareDecodeEnabled)
        bindToggle(directPlayRow, renderedPlayback.directPlayEnabled)
        bindToggle(skipIntroRow, renderedPlayback.skipIntro)
        bindToggle(skipOutroRow, renderedPlayback.skipOutro)
        bindToggle(autoNextRow, renderedPlayback.autoPlayNext)
        bindToggle(resumeRow, renderedPlayback.resumePlayback)
        bindToggle(episodePreviewRow, renderedPlayback.episodePreviewEnabled)
        renderAppearance()
        renderGeneral()
        renderAbout()
        syncRailColors()
        // Runs last so the target row already shows its new values and its panel is visible when
        // focus is requested.
        restorePendingConfigurationFocus()
    }

    /**
     * Falls back to the Appearance rail entry when the remembered view is hidden, disabled or
     * unfocusable, for example while an overlay has switched base focusables off. The request is
     * posted so it runs after pending layout.
     */
    fun requestContentFocus() {
        val target = lastContentFocus
            ?.takeIf { it.isShown && it.isFocusable && it.isEnabled }
            ?: railRows.getValue(Category.Appearance)
        target.post { target.requestFocus() }
    }

    /**
     * Closes at most one layer per call, in this order: picker, slider, notices, update
     * controller, clear-cache confirm. Any close returns true and sets consumeNextBackUp, so the
     * next call with nothing open also returns true once and resets the flag. Only the call after
     * that returns false.
     */
    fun handleBack(): Boolean {
        when {
            selectionOverlay.visibility == View.VISIBLE -> closeSelectionOverlay()
            sliderOverlay.visibility == View.VISIBLE -> closeSliderOverlay(commit = false)
            aboutNoticesOverlay.visibility == View.VISIBLE -> closeAboutNotices()
            // The update controller reports whether it handled back; true is treated like closing
            // an overlay.
            appUpdateController.handleBack() -> Unit
            clearCacheOverlay.visibility == View.VISIBLE -> closeClearCacheConfirm()
            consumeNextBackUp -> {
                consumeNextBackUp = false
                return true
            }
            else -> return false
        }
        consumeNextBackUp = true
        return true
    }

    /**
     * Uses the enum name, which restoreCategory parses back with valueOf.
     */
    fun activeCategoryName(): String = activeCategory.name

    /**
     * A pending id takes precedence over the live focus; a focused view without an id yields null.
     */
    fun configurationFocusViewId(): Int? = pendingConfigurationFocusId ?: root.findFocus()?.id
        ?.takeIf { it != View.NO_ID }

    /**
     * Only stores the id; focus is applied later in render through
     * restorePendingConfigurationFocus. Null and NO_ID both clear any pending id.
     */
    fun restoreConfigurationFocus(viewId: Int?) {
        pendingConfigurationFocusId = viewId.takeIf { it != null && it != View.NO_ID }
    }

    /**
     * Valid names map directly, e.g. "Playback" gives Playback. If parsing fails, "Search" maps to
     * General, and anything else, null included, maps to Appearance.
     */
    fun restoreCategory(raw: String?) {
        activate(
            runCatching { Category.valueOf(raw.orEmpty()) }
                .getOrElse { if (raw == "Search") Category.General else Category.Appearance }
        )
    }

    /**
     * Posted so the title block has been measured before its offset is recomputed.
     */
    fun refreshResponsiveTypographyBounds() {
        settingsTitleBlock.post { updateResponsiveTitleTop() }
    }

    /**
     * Each state activates its category and then posts its focus work, so it runs after the panel
     * switch has been laid out. The picker states also click the row, opening the real overlay
     * with that row as trigger.
     */
    fun applyAcceptanceVisualState(state: AcceptanceVisualState) {
        ProductionContentPolicy.requireDebug(false)
        when (state) {
            AcceptanceVisualState.FocusedAppearanceCategory -> {
                activate(Category.Appearance)
                requestFocusAfterLayout(railRows.getValue(Category.Appearance))
            }
            AcceptanceVisualState.FocusedAppearanceSkin -> {
                activate(Category.Appearance)
                requestFocusAfterLayout(skinRow.view)
            }
            AcceptanceVisualState.FocusedPlaybackBitrate -> {
                activate(Category.Playback)
                requestFocusAfterLayout(bitrateRow.view)
            }
            AcceptanceVisualState.PlaybackSeekStepPicker -> {
                activate(Category.Playback)
                // Focus comes before the click so the overlay records this row and returns focus
                // to it on close.
                seekStepRow.view.post {
                    seekStepRow.view.requestFocus()
                    seekStepRow.view.performClick()
                }
            }
            AcceptanceVisualState.PlaybackSubtitleScaleSlider -> {
                activate(Category.Playback)
                subtitleSizeRow.view.post {
                    subtitleSizeRow.view.requestFocus()
                    subtitleSizeRow.view.performClick()
                }
            }
            AcceptanceVisualState.PlaybackLastRowScrolled -> {
                activate(Category.Playback)
                // Scrolls the panel to its end, focuses the last playback row, and asks the
                // ancestors to bring the whole row into view without forcing an immediate jump.
                playbackPanel.scroll.post {
                    playbackPanel.scroll.fullScroll(View.FOCUS_DOWN)
                    episodePreviewRow.view.requestFocus()
                    episodePreviewRow.view.requestRectangleOnScreen(
                        Rect(
                            0,
                            0,
                            episodePreviewRow.view.width,
                            episodePreviewRow.view.height
                        ),
                        false
                    )
                }
            }
            AcceptanceVisualState.FocusedSearchAggregate -> {
                activate(Category.General)
                requestFocusAfterLayout(aggregateSearchRow.view)
            }
            // These three states share one setup: the General rail entry gets focus, then focus
            // moves to whatever view the framework finds below it.
            AcceptanceVisualState.SubscriptionNotConfigured,
            AcceptanceVisualState.SubscriptionExpired,
            AcceptanceVisualState.SyncOmittedFocusGraph -> {
                activate(Category.General)
                val general = railRows.getValue(Category.General)
                general.post {
                    general.requestFocus()
                    general.focusSearch(View.FOCUS_DOWN)?.requestFocus()
                }
            }
        }
    }

    /**
     * Posting defers the request until after the current layout pass.
     */
    private fun requestFocusAfterLayout(target: View) {
        target.post { target.requestFocus() }
    }

    /**
     * Listeners on both the title and its block recompute the offset whenever either is laid out
     * again, e.g. after a text size change.
     */
    private fun configureResponsiveTitleBounds() {
        settingsTitle.minHeight = dimen(R.dimen.settings_title_height)
        settingsTitle.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateResponsiveTitleTop()
        }
        settingsTitleBlock.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateResponsiveTitleTop()
        }
        refreshResponsiveTypographyBounds()
    }

    /**
     * Puts the title block's bottom 2dp above the content top, clamped between the bottom of the
     * top navigation and the About title top. It then applies that as a translation from the About
     * title top. E.g. with content top 200, block height 60 and dp(2) = 4, the top is 136. With a
     * minimum of 100 and a maximum of 150 it stays 136, so translationY = 136 − 150 = −14. The
     * upper clamp keeps the translation at or below zero.
     */
    private fun updateResponsiveTitleTop() {
        val minimumTop =
            dimen(R.dimen.settings_topnav_top) + dimen(R.dimen.primary_topnav_height)
        val resolvedTop = (
            dimen(R.dimen.settings_content_top) -
                settingsTitleBlock.measuredHeight -
                dp(2)
            ).coerceAtLeast(minimumTop)
            .coerceAtMost(dimen(R.dimen.settings_about_title_top))
        settingsTitleBlock.translationY =
            (resolvedTop - dimen(R.dimen.settings_about_title_top)).toFloat()
    }

    /**
     * Removes the other listed rail entries, then clears the rail and re-adds only the four
     * railRows views with fixed heights. The rail then shows exactly these entries in map order.
     */
    private fun configureRailHierarchy() {
        listOf(
            R.id.settings_rail_account,
            R.id.settings_rail_servers,
            R.id.settings_rail_subtitles,
            R.id.settings_rail_network,
            R.id.settings_rail_remote,
            R.id.settings_rail_sync,
            R.id.settings_rail_subscription
        ).forEach { id -> root.findViewById<View>(id)?.let(rail::removeView) }

        // Also detaches the four kept rows, which must have no parent before addView re-adds them
        // with new layout params.
        rail.removeAllViews()
        railRows.values.forEachIndexed { index, row ->
            rail.addView(
                row,
                LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    dimen(R.dimen.settings_rail_row_height)
                ).apply {
                    // The gap goes only between entries, never above the first.
                    if (index > 0) topMargin = dimen(R.dimen.settings_rail_gap)
                }
            )
        }
        // Fixed rail height, with a 4dp top padding applied below.
        rail.layoutParams = rail.layoutParams.apply {
            height = dimen(R.dimen.settings_rail_height)
        }
        rail.setPadding(0, dp(4), 0, 0)
        assignRailTextIds()
    }

    /**
     * Assigns ids to the entry's text views in depth-first order: the first gets ids[0], the
     * second ids[1]. Extra text views keep their ids, and surplus ids go unused.
     */
    private fun assignRailTextIdsFor(category: Category, ids: IntArray) {
        railRows.getValue(category)
            .depthFirstTextViews()
            .toList()
            .forEachIndexed { index, textView ->
                ids.getOrNull(index)?.let(textView::setId)
            }
    }

    /**
     * These ids let renderAppearance and renderGeneral find the rail summaries through
     * root.findViewById; the other two rail entries keep their layout ids.
     */
    private fun assignRailTextIds() {
        assignRailTextIdsFor(
            Category.General,
            intArrayOf(R.id.settings_rail_general_label, R.id.settings_rail_general_summary)
        )
        assignRailTextIdsFor(
            Category.Appearance,
            intArrayOf(R.id.settings_rail_appearance_label, R.id.settings_rail_appearance_summary)
        )
    }

    /**
     * Missing views are dropped by filterNotNull, so an absent legacy view is a no-op;
     * root.removeView only detaches direct children of root.
     */
    private fun removeLegacyPanels() {
        listOf(
            root.findViewById<View>(R.id.settings_bitrate_focus_halo),
            root.findViewById(R.id.settings_detail),
            root.findViewById(R.id.settings_appearance_detail)
        ).filterNotNull().forEach(root::removeView)
    }

    /**
     * Builds a vertical panel of title, subtitle and a weighted scroll frame holding the rows
     * container. The panel is hidden until activate shows it and is inserted into root just before
     * the About panel.
     */
    private fun createPanel(
        panelId: Int,
        title: Int,
        subtitle: Int,
        titleId: Int,
        subtitleId: Int
    ): Panel {
        val panel = LinearLayout(activity).apply {
            id = panelId
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            clipChildren = false
            clipToPadding = false
        }
        panel.addView(
            TextView(activity).apply {
                id = titleId
                layoutParams = LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    dimen(R.dimen.settings_detail_title_height)
                )
                text = activity.getString(title)
                setTextColor(color(R.color.settings_fg_1))
                setTextSizePx(R.dimen.settings_detail_title_text_size)
                typeface = font(R.font.inter_display_bold)
                includeFontPadding = false
                letterSpacing = 0f
            }
        )
        panel.addView(
            TextView(activity).apply {
                id = subtitleId
                layoutParams = LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    dimen(R.dimen.settings_detail_subtitle_height)
                ).apply {
                    topMargin = dimen(R.dimen.settings_detail_title_subtitle_gap)
                }
                text = activity.getString(subtitle)
                setTextColor(color(R.color.settings_fg_3))
                setTextSizePx(R.dimen.settings_detail_subtitle_text_size)
                typeface = font(R.font.app_sans)
                includeFontPadding = false
                // A blank subtitle collapses to zero height and zero margin, so the rows start
                // directly under the title.
                if (this.text.isNullOrBlank()) {
                    (layoutParams as LinearLayout.LayoutParams).also {
                        it.height = 0
                        it.topMargin = 0
                    }
                }
            }
        )
        // Bottom padding lets the last row's halo and elevation clear the scroll edge.
        val rows = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            setPadding(0, 0, 0, dp(20))
        }
        // The rows container wraps its content, so the panel scrolls once the rows exceed the
        // frame height; overscroll effects and the scroll bar are off.
        val scroll = ScrollView(activity).apply {
            isFillViewport = false
            clipChildren = true
            clipToPadding = true
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            addView(rows, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        val frame = FrameLayout(activity).apply {
            clipChildren = true
            clipToPadding = true
            // Height 0 with weight 1 gives the frame whatever height remains below the title and
            // subtitle.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                topMargin = dimen(R.dimen.settings_rows_top_gap)
            }
            addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        panel.addView(frame)
        // indexOfChild returns -1 when the About panel is not a direct child of root, and
        // coerceAtLeast(0) then inserts the panel at the front instead.
        root.addView(
            panel,
            root.indexOfChild(aboutPanel).coerceAtLeast(0),
            FrameLayout.LayoutParams(
                MATCH_PARENT,
                dimen(R.dimen.settings_detail_height)
            ).apply {
                marginStart = dimen(R.dimen.settings_detail_start)
                topMargin = dimen(R.dimen.settings_content_top)
                marginEnd = dimen(R.dimen.settings_page_margin)
            }
        )
        // Children 0 and 1 are the title and subtitle added above, so these casts depend on that
        // insertion order.
        return Panel(panel, rows, scroll, panel.getChildAt(0) as TextView, panel.getChildAt(1) as TextView)
    }

    /**
     * Five rows in fixed order. Skin and text size open the picker and save through the app
     * appearance store. The two toggles save through the home store, and language goes through
     * localeController.
     */
    private fun buildAppearanceRows() {
        skinRow = valueRow(R.id.settings_skin_row, R.id.settings_skin_label,
            R.id.settings_skin_summary, R.id.settings_skin_value, R.string.settings_skin_label,
            R.string.settings_skin_summary)
        textSizeRow = valueRow(R.id.settings_text_size_row, View.NO_ID, View.NO_ID,
            R.id.settings_text_size_value, R.string.settings_text_size_label,
            R.string.settings_text_size_summary)
        immersiveRow = toggleRow(R.id.settings_immersive_row, R.id.settings_toggle_immersive,
            R.id.settings_toggle_immersive_thumb, R.string.settings_immersive_carousel_label,
            R.string.settings_immersive_carousel_summary)
        keepAwakeRow = toggleRow(R.id.settings_keep_awake_row, R.id.settings_toggle_keep_awake,
            R.id.settings_toggle_keep_awake_thumb, R.string.settings_keep_awake_label,
            R.string.settings_keep_awake_summary)
        languageRow = valueRow(R.id.settings_language_row, R.id.settings_language_label,
            R.id.settings_language_summary, R.id.settings_language_value,
            R.string.settings_language_label, R.string.settings_language_subtitle)
        appearanceRows += listOf(skinRow, textSizeRow, immersiveRow, keepAwakeRow, languageRow)
        appearanceRows.forEachIndexed { index, row -> addRow(appearancePanel.rows, row, index) }

        // Preferences are loaded fresh on each click. The stored skin is mapped through
        // fromStorageKey before being compared with the offered entries, and the chosen entry is
        // saved as a copy with only the skin changed.
        skinRow.view.setOnClickListener {
            val appearance = runtime.appAppearancePreferences.load()
            openSelectionOverlay(
                trigger = skinRow.view,
                options = AppSkin.selectable.map {
                    activity.getString(R.string.settings_skin_classic) to it
                },
                selected = AppSkin.fromStorageKey(appearance.skin.storageKey)
            ) { saveAppearance(appearance.copy(skin = it)) }
        }
        // The stored size decides the checked option; choosing one saves a copy with only textSize
        // changed.
        textSizeRow.view.setOnClickListener {
            val appearance = runtime.appAppearancePreferences.load()
            openSelectionOverlay(
                trigger = textSizeRow.view,
                options = listOf(
                    activity.getString(R.string.settings_text_size_small) to InterfaceTextSize.Small,
                    activity.getString(R.string.settings_text_size_medium) to InterfaceTextSize.Medium,
                    activity.getString(R.string.settings_text_size_large) to InterfaceTextSize.Large
                ),
                selected = appearance.textSize
            ) { saveAppearance(appearance.copy(textSize = it)) }
        }
        // Both toggles flip the value read from storage at click time, not the state currently
        // drawn.
        immersiveRow.view.setOnClickListener {
            val home = runtime.homeAppearancePreferences.load()
            saveHomeAppearance(home.copy(immersiveCarouselEnabled = !home.immersiveCarouselEnabled))
        }
        keepAwakeRow.view.setOnClickListener {
            val home = runtime.homeAppearancePreferences.load()
            saveHomeAppearance(home.copy(immersiveKeepAwakeEnabled = !home.immersiveKeepAwakeEnabled))
        }
        // Options come from every AppLanguage entry in enum order; the selection is written
        // through localeController rather than a preference store.
        languageRow.view.setOnClickListener {
            openSelectionOverlay(
                trigger = languageRow.view,
                options = AppLanguage.entries.map { it.displayName(activity) to it },
                selected = localeController.selectedLanguage()
            ) { selected ->
                pendingConfigurationFocusId = languageRow.view.id
                when (localeController.select(selected)) {
                    is AppLanguagePreferenceWriteResult.Success -> Unit
                    is AppLanguagePreferenceWriteResult.Failure -> {
                        pendingConfigurationFocusId = null
                        Toast.makeText(
                            activity,
                            R.string.settings_language_save_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Rows are created without values; render fills them. Every click becomes a
     * SettingsPlaybackAction through dispatchPlaybackAction.
     */
    private fun buildPlaybackRows() {
        bitrateRow = valueRow(R.id.settings_bitrate_row, R.id.settings_bitrate_label,
            R.id.settings_bitrate_subtitle, View.NO_ID, R.string.settings_bitrate_label,
            R.string.settings_bitrate_subtitle)
        seekStepRow = valueRow(R.id.settings_seek_step_row, View.NO_ID, View.NO_ID,
            R.id.settings_seek_step_value, R.string.settings_seek_step_label,
            R.string.settings_seek_step_summary)
        subtitleSizeRow = valueRow(R.id.settings_subtitle_size_row, View.NO_ID, View.NO_ID,
            R.id.settings_subtitle_size_value, R.string.settings_subtitle_size_label,
            R.string.settings_subtitle_size_summary)
        hardwareRow = toggleRow(R.id.settings_hardware_decode_row, R.id.settings_toggle_hardware,
            R.id.settings_toggle_hardware_thumb, R.string.settings_hardware_decode_label,
            R.string.settings_hardware_decode_summary)
        directPlayRow = toggleRow(R.id.settings_direct_play_row, R.id.settings_toggle_direct_play,
            R.id.settings_toggle_direct_play_thumb, R.string.settings_direct_play_label,
            R.string.settings_direct_play_summary)
        skipIntroRow = toggleRow(R.id.settings_skip_intro_row, R.id.settings_toggle_skip_intro,
            R.id.settings_toggle_skip_intro_thumb, R.string.settings_skip_intro_label,
            R.string.settings_skip_intro_summary)
        skipOutroRow = toggleRow(R.id.settings_skip_outro_row, R.id.settings_toggle_skip_outro,
            R.id.settings_toggle_skip_outro_thumb, R.string.settings_skip_outro_label,
            R.string.settings_skip_outro_summary)
        autoNextRow = toggleRow(R.id.settings_auto_next_row, R.id.settings_toggle_auto_next,
            R.id.settings_toggle_auto_next_thumb, R.string.settings_auto_next_label,
            R.string.settings_auto_next_summary)
        resumeRow = toggleRow(R.id.settings_resume_row, R.id.settings_resume_toggle,
            R.id.settings_resume_toggle_thumb, R.string.settings_resume_label,
            R.string.settings_resume_summary)
        episodePreviewRow = toggleRow(R.id.settings_episode_preview_row, R.id.settings_episode_preview_toggle,
            R.id.settings_episode_preview_thumb, R.string.settings_episode_preview_label,
            R.string.settings_episode_preview_summary)
        playbackRows += listOf(bitrateRow, seekStepRow, subtitleSizeRow, hardwareRow,
            directPlayRow, skipIntroRow, skipOutroRow, autoNextRow, resumeRow, episodePreviewRow)
        playbackRows.forEachIndexed { index, row -> addRow(playbackPanel.rows, row, index) }
        // Every BitrateCap is listed in enum order, and the checked option is the cap from the
        // last render.
        bitrateRow.view.setOnClickListener {
            openSelectionOverlay(
                trigger = bitrateRow.view,
                options = BitrateCap.entries.map { bitrateLabel(it) to it },
                selected = renderedPlayback.bitrateCap
            ) { dispatchPlaybackAction(SettingsPlaybackAction.SelectBitrateCap(it)) }
        }
        seekStepRow.view.setOnClickListener {
            // Seconds are converted to milliseconds to match seekStepMs, e.g. 45 becomes 45000. A
            // stored step that is not in this list leaves no option checked, so focus starts on
            // the first one.
            val options = listOf(5L, 10L, 15L, 30L, 45L, 60L)
            openSelectionOverlay(
                trigger = seekStepRow.view,
                options = options.map {
                    activity.getString(R.string.settings_seek_step_value, it) to it * 1_000L
                },
                selected = renderedPlayback.seekStepMs
            ) { dispatchPlaybackAction(SettingsPlaybackAction.SetSeekStepMs(it)) }
        }
        // Starts from the last rendered percent; the value is dispatched only if the slider is
        // confirmed with centre or enter.
        subtitleSizeRow.view.setOnClickListener {
            openSliderOverlay(subtitleSizeRow.view, renderedPlayback.subtitleScalePercent) { value ->
                dispatchPlaybackAction(SettingsPlaybackAction.SetSubtitleScalePercent(value))
            }
        }
        hardwareRow.view.setOnClickListener {
            dispatchPlaybackAction(SettingsPlaybackAction.ToggleHardwareDecode)
        }
        directPlayRow.view.setOnClickListener {
            dispatchPlaybackAction(SettingsPlaybackAction.ToggleDirectPlay)
        }
        skipIntroRow.view.setOnClickListener {
            dispatchPlaybackAction(SettingsPlaybackAction.ToggleSkipIntro)
        }
        skipOutroRow.view.setOnClickListener {
            dispatchPlaybackAction(SettingsPlaybackAction.ToggleSkipOutro)
        }
        autoNextRow.view.setOnClickListener {
            dispatchPlaybackAction(SettingsPlaybackAction.ToggleAutoPlayNext)
        }
        resumeRow.view.setOnClickListener {
            dispatchPlaybackAction(SettingsPlaybackAction.ToggleResumePlayback)
        }
        episodePreviewRow.view.setOnClickListener {
            dispatchPlaybackAction(SettingsPlaybackAction.ToggleEpisodePreview)
        }
    }

    /**
     * Aggregate search comes first, then clear cache. The toggle saves through the search scope
     * store, and clear cache opens its confirm dialog.
     */
    private fun buildGeneralRows() {
        clearCacheRow = valueRow(R.id.settings_clear_cache_row, View.NO_ID, View.NO_ID,
            R.id.settings_clear_cache_value, R.string.settings_clear_cache_label,
            R.string.settings_clear_cache_summary)
        aggregateSearchRow = toggleRow(R.id.settings_search_aggregate_row,
            R.id.settings_search_aggregate_toggle, R.id.settings_search_aggregate_thumb,
            R.string.settings_search_aggregate_label, R.string.settings_search_aggregate_summary)
        generalRows += listOf(aggregateSearchRow, clearCacheRow)
        generalRows.forEachIndexed { index, row -> addRow(generalPanel.rows, row, index) }

        clearCacheRow.view.setOnClickListener { openClearCacheConfirm() }
        aggregateSearchRow.view.setOnClickListener {
            // Reads the stored scope at click time: Aggregated flips to CurrentServerOnly, and any
            // other value flips to Aggregated.
            val next = runtime.searchScopePreferences.loadScopePreference().let {
                if (it == SearchScopePreference.Aggregated) {
                    SearchScopePreference.CurrentServerOnly
                } else {
                    SearchScopePreference.Aggregated
                }
            }
            saveSearchScope(next)
        }
    }

    /**
     * The label and summary column takes the spare width, and the value text sits at the end.
     * NO_ID leaves that child without an id. The value starts as valueText, null by default, until
     * a render method fills it.
     */
    private fun valueRow(
        id: Int,
        labelId: Int,
        summaryId: Int,
        valueId: Int,
        title: Int,
        summary: Int,
        focusable: Boolean = true,
        valueText: String? = null
    ): Row {
        val row = baseRow(id, focusable)
        val text = textColumn(labelId, summaryId, title, summary)
        val value = TextView(activity).apply {
            if (valueId != View.NO_ID) this.id = valueId
            this.text = valueText
            setTextColor(color(R.color.settings_fg_2))
            setTextSizePx(R.dimen.settings_action_value_text_size)
            typeface = font(R.font.inter_medium)
            includeFontPadding = false
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        row.addView(text)
        row.addView(value, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        return wrapRow(row, value = value)
    }

    /**
     * The toggle is a track FrameLayout holding a thumb. bindToggle sets the track's selected
     * state and slides the thumb between START and END.
     */
    private fun toggleRow(id: Int, toggleId: Int, thumbId: Int, title: Int, summary: Int): Row {
        // Toggle rows are always clickable and focusable.
        val row = baseRow(id, enabled = true)
        row.addView(textColumn(View.NO_ID, View.NO_ID, title, summary))
        val toggle = FrameLayout(activity).apply {
            this.id = toggleId
            setBackgroundResource(R.drawable.settings_toggle_track)
            val padding = dimen(R.dimen.settings_toggle_padding)
            setPadding(padding, padding, padding, padding)
        }
        val thumb = View(activity).apply {
            this.id = thumbId
            setBackgroundResource(R.drawable.settings_toggle_thumb)
        }
        toggle.addView(
            thumb,
            FrameLayout.LayoutParams(
                dimen(R.dimen.settings_toggle_thumb_size),
                dimen(R.dimen.settings_toggle_thumb_size),
                Gravity.CENTER_VERTICAL or Gravity.START
            )
        )
        row.addView(
            toggle,
            LinearLayout.LayoutParams(
                dimen(R.dimen.settings_toggle_width),
                dimen(R.dimen.settings_toggle_height)
            )
        )
        return wrapRow(row, toggle = toggle, thumb = thumb)
    }

    /**
     * Wraps the row in a shell with a minimum height and creates its focus halo. The halo is not
     * attached here: addRow inserts it into root, so it can draw outside the clipping scroll
     * frame.
     */
    private fun wrapRow(
        row: LinearLayout,
        value: TextView? = null,
        toggle: FrameLayout? = null,
        thumb: View? = null
    ): Row {
        val halo = View(activity).apply {
            id = focusHaloId(row.id)
            setBackgroundResource(R.drawable.settings_focus_outer_ring)
            visibility = View.GONE
            isFocusable = false
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val layoutedRow = FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
            minimumHeight = dimen(R.dimen.settings_row_height)
            addView(row, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        return Row(
            view = row,
            value = value,
            toggle = toggle,
            thumb = thumb,
            shell = layoutedRow,
            focusHalo = halo
        )
    }

    @IdRes
    private fun focusHaloId(@IdRes rowId: Int): Int = when (rowId) {
        R.id.settings_skin_row -> R.id.settings_skin_focus_halo
        R.id.settings_bitrate_row -> R.id.settings_bitrate_focus_halo
        R.id.settings_seek_step_row -> R.id.settings_seek_step_focus_halo
        R.id.settings_subtitle_size_row -> R.id.settings_subtitle_size_focus_halo
        R.id.settings_episode_preview_row -> R.id.settings_episode_preview_focus_halo
        R.id.settings_clear_cache_row -> R.id.settings_clear_cache_focus_halo
        R.id.settings_search_aggregate_row -> R.id.settings_search_aggregate_focus_halo
        R.id.settings_subscription_purchase_row -> R.id.settings_subscription_purchase_focus_halo
        else -> View.generateViewId()
    }

    /**
     * Sizes and places the halo in root coordinates around the row, extended by the inset on every
     * side, and retries on the next animation frame until the row has a size. E.g. a 400×60 row at
     * screen (300, 420), with root at (0, 60) and inset 6, gives a 412×72 halo with left margin
     * 294 and top margin 354.
     */
    private fun updateFocusHaloBounds(row: Row) {
        if (row.view.width <= 0 || row.view.height <= 0) {
            row.view.postOnAnimation { updateFocusHaloBounds(row) }
            return
        }
        val location = IntArray(2)
        val rootLocation = IntArray(2)
        row.view.getLocationOnScreen(location)
        root.getLocationOnScreen(rootLocation)
        val inset = dimen(R.dimen.settings_focus_halo_inset)
        val layoutParams = row.focusHalo.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = row.view.width + inset * 2
        layoutParams.height = row.view.height + inset * 2
        layoutParams.leftMargin = location[0] - rootLocation[0] - inset
        layoutParams.topMargin = location[1] - rootLocation[1] - inset
        // Reassigning the params requests a new layout with the changed size and margins.
        row.focusHalo.layoutParams = layoutParams
    }

    /**
     * One flag controls both clickable and focusable, while isEnabled is always true, so
     * setBaseFocusable can restore focusability from isEnabled.
     */
    private fun baseRow(id: Int, enabled: Boolean): LinearLayout =
        LinearLayout(activity).apply {
            this.id = id
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = enabled
            isFocusable = enabled
            isEnabled = true
            setPadding(
                dimen(R.dimen.settings_row_padding_h),
                dimen(R.dimen.settings_row_padding_v),
                dimen(R.dimen.settings_row_padding_h),
                dimen(R.dimen.settings_row_padding_v)
            )
            setBackgroundResource(R.drawable.settings_row_background)
            elevation = 0f
        }

    /**
     * Width 0 with weight 1 lets the text take the row width left over after the value or toggle.
     */
    private fun textColumn(labelId: Int, summaryId: Int, title: Int, summary: Int): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            addView(TextView(activity).apply {
                if (labelId != View.NO_ID) this.id = labelId
                text = activity.getString(title)
                setTextColor(color(R.color.settings_fg_1))
                setTextSizePx(R.dimen.settings_row_label_text_size)
                typeface = font(R.font.inter_semibold)
                includeFontPadding = false
            })
            val summaryText = activity.getString(summary)
            addView(TextView(activity).apply {
                if (summaryId != View.NO_ID) this.id = summaryId
                text = summaryText
                setTextColor(color(R.color.settings_fg_3))
                setTextSizePx(R.dimen.settings_row_summary_text_size)
                typeface = font(R.font.app_sans)
                includeFontPadding = false
                // A blank summary is hidden and its top margin dropped, so the label is centred on
                // its own.
                visibility = if (summaryText.isBlank()) View.GONE else View.VISIBLE
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = if (summaryText.isBlank()) {
                    0
                } else {
                    dimen(R.dimen.settings_row_summary_gap)
                }
            })
        }

    /**
     * Adds the shell to the panel's rows, inserts the halo into root, and keeps the halo's bounds
     * in step with the row on layout and scroll while it is visible.
     */
    private fun addRow(parent: LinearLayout, row: Row, index: Int) {
        parent.addView(
            row.shell,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                if (index > 0) topMargin = dimen(R.dimen.settings_rows_gap)
            }
        )
        // If the rows container's grandparent is a direct child of root, the halo is inserted at
        // that index, before it in drawing order. Otherwise the -1 is filtered out and the halo is
        // appended after root's other children.
        val scrollIndex = parent.parent?.parent
            ?.let { it as? View }
            ?.let(root::indexOfChild)
            ?.takeIf { it >= 0 }
            ?: root.childCount
        // The halo stays 0×0 until updateFocusHaloBounds sizes it.
        root.addView(row.focusHalo, scrollIndex, FrameLayout.LayoutParams(0, 0))
        row.view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (row.focusHalo.visibility == View.VISIBLE) updateFocusHaloBounds(row)
        }
        // The scroll-changed listener fires for scrolling anywhere in the window, so a visible
        // halo follows its row as the panel scrolls; hidden halos are left alone.
        row.view.viewTreeObserver.addOnScrollChangedListener {
            if (row.focusHalo.visibility == View.VISIBLE) updateFocusHaloBounds(row)
        }
    }

    /**
     * A hidden picker anchored top-end in root. Its options container is rebuilt on every open,
     * and openSelectionOverlay replaces its height and top margin each time.
     */
    private fun buildSelectionOverlay(): FrameLayout {
        val overlay = FrameLayout(activity).apply {
            id = R.id.settings_selection_overlay
            setBackgroundResource(R.drawable.settings_picker_background)
            elevation = dimen(R.dimen.settings_about_modal_elevation).toFloat()
            visibility = View.GONE
        }
        overlay.addView(
            ScrollView(activity).apply {
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(
                    LinearLayout(activity).apply {
                        id = R.id.settings_selection_options
                        orientation = LinearLayout.VERTICAL
                    }
                )
            },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        )
        root.addView(
            overlay,
            FrameLayout.LayoutParams(
                dimen(R.dimen.settings_picker_width),
                dimen(R.dimen.settings_picker_max_height),
                Gravity.TOP or Gravity.END
            ).apply {
                topMargin = dimen(R.dimen.settings_picker_top)
                marginEnd = dimen(R.dimen.settings_picker_end)
            }
        )
        return overlay
    }

    /**
     * A hidden overlay with a value label above a track row of min label, seek bar and max label;
     * openSliderOverlay positions and fills it.
     */
    private fun buildSliderOverlay(): FrameLayout {
        val overlay = FrameLayout(activity).apply {
            id = R.id.settings_subtitle_slider_overlay
            setBackgroundResource(R.drawable.settings_picker_background)
            elevation = dimen(R.dimen.settings_about_modal_elevation).toFloat()
            visibility = View.GONE
        }
        val controlLayout = LinearLayout(activity).apply {
            id = R.id.settings_subtitle_slider_control
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            setPadding(
                dimen(R.dimen.settings_slider_control_padding_h),
                0,
                dimen(R.dimen.settings_slider_control_padding_h),
                0
            )
            setBackgroundResource(R.drawable.settings_slider_control_background)
        }
        controlLayout.addView(
            TextView(activity).apply {
                id = R.id.settings_subtitle_slider_value
                gravity = Gravity.CENTER
                setTextColor(color(R.color.settings_slider_text_primary))
                setTextSizePx(R.dimen.settings_slider_value_text_size)
                typeface = font(R.font.inter_bold)
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
        controlLayout.addView(
            LinearLayout(activity).apply {
                id = R.id.settings_subtitle_slider_track
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                clipChildren = false
                addView(
                    endpointLabel(
                        activity.getString(R.string.settings_subtitle_slider_min),
                        R.id.settings_subtitle_slider_min
                    ),
                    LinearLayout.LayoutParams(
                        dimen(R.dimen.settings_slider_endpoint_width),
                        MATCH_PARENT
                    )
                )
                addView(
                    SettingsSubtitleScaleSeekBar(activity).apply {
                        id = R.id.settings_subtitle_slider
                        // A range of 0..100 offset by 50 gives 50..150 percent, and each D-pad
                        // step changes it by one percent.
                        max = 100
                        keyProgressIncrement = 1
                        isFocusable = true
                        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(
                                seekBar: SeekBar,
                                progress: Int,
                                fromUser: Boolean
                            ) {
                                // Progress maps to percent by adding 50, e.g. 0 gives 50, 70 gives
                                // 120 and 100 gives 150. The callback also fires when
                                // openSliderOverlay sets a different progress, keeping the label
                                // in sync.
                                subtitleDraft = 50 + progress
                                sliderValue.text = activity.getString(
                                    R.string.settings_subtitle_size_value,
                                    subtitleDraft
                                )
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                        })
                        // Centre and enter commit and close. Every other key, including left and
                        // right, is left to the SeekBar's own handling.
                        setOnKeyListener { _, keyCode, event ->
                            if (
                                event.action == KeyEvent.ACTION_DOWN &&
                                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                            ) {
                                closeSliderOverlay(commit = true)
                                true
                            } else {
                                false
                            }
                        }
                    },
                    LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                        marginStart = dimen(R.dimen.settings_slider_track_gap)
                        marginEnd = dimen(R.dimen.settings_slider_track_gap)
                    }
                )
                addView(
                    endpointLabel(
                        activity.getString(R.string.settings_subtitle_slider_max),
                        R.id.settings_subtitle_slider_max
                    ),
                    LinearLayout.LayoutParams(
                        dimen(R.dimen.settings_slider_endpoint_width),
                        MATCH_PARENT
                    )
                )
            },
            LinearLayout.LayoutParams(MATCH_PARENT, dimen(R.dimen.settings_slider_track_row_height)).apply {
                topMargin = dimen(R.dimen.settings_slider_value_gap)
            }
        )
        overlay.addView(controlLayout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(
            overlay,
            FrameLayout.LayoutParams(
                dimen(R.dimen.settings_slider_overlay_width),
                dimen(R.dimen.settings_slider_overlay_height),
                Gravity.TOP or Gravity.END
            ).apply {
                topMargin = dimen(R.dimen.settings_slider_overlay_top)
                marginEnd = dimen(R.dimen.settings_picker_end)
            }
        )
        return overlay
    }

    /**
     * Single-line labels truncated at the end, sized by the fixed endpoint width they are given.
     */
    private fun endpointLabel(text: String, labelId: Int): TextView =
        TextView(activity).apply {
            id = labelId
            this.text = text
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(color(R.color.settings_slider_text_secondary))
            setTextSizePx(R.dimen.settings_slider_endpoint_text_size)
            typeface = font(R.font.inter_semibold)
            includeFontPadding = false
        }

    /**
     * Wires D-pad navigation explicitly instead of relying on geometry. The rail and each panel's
     * rows form vertical chains, Left from a row returns to its rail entry, and Right from a rail
     * entry enters its first row. Chain ends point at themselves, so focus stops at the edges.
     */
    private fun installFocusGraph() {
        Category.entries.forEachIndexed { index, category ->
            val row = railRows.getValue(category)
            baseFocusables += row
            // E.g. Appearance has no previous entry, so its Up points at itself, although the key
            // listener below sends Up to the top navigation; About's Down points at itself.
            row.nextFocusUpId = railRows[Category.entries.getOrNull(index - 1)]?.id ?: row.id
            row.nextFocusDownId = railRows[Category.entries.getOrNull(index + 1)]?.id ?: row.id
            // Focusing an entry switches panels at once, so moving through the rail previews each
            // category; colours refresh on both gain and loss.
            row.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    lastContentFocus = view
                    activate(category)
                }
                syncRailColors()
            }
            row.setOnClickListener {
                activate(category)
                // Posted so the panel that activate just showed is laid out before focus moves
                // into it.
                firstRow(category)?.post { firstRow(category)?.requestFocus() }
            }
        }
        // Up from the first entry hands focus to the top navigation and records this entry so
        // requestContentFocus can come back to it.
        railRows.getValue(Category.Appearance).setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                lastContentFocus = view
                topNavigation.requestReturnFocus()
                true
            } else {
                false
            }
        }
        Category.entries.forEach { category ->
            val rows = rows(category).filter { it.view.isFocusable }
            rows.forEachIndexed { index, row ->
                baseFocusables += row.view
                row.view.nextFocusLeftId = railRows.getValue(category).id
                row.view.nextFocusUpId = rows.getOrNull(index - 1)?.view?.id ?: row.view.id
                row.view.nextFocusDownId = rows.getOrNull(index + 1)?.view?.id ?: row.view.id
                row.view.setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        lastContentFocus = view
                        // Bounds are computed now and again after a post, because the row can
                        // still move while its scroll view brings it into view.
                        updateFocusHaloBounds(row)
                        row.focusHalo.visibility = View.VISIBLE
                        view.post { updateFocusHaloBounds(row) }
                    } else {
                        row.focusHalo.visibility = View.GONE
                    }
                    // Raises the focused row; losing focus resets the elevation to zero.
                    view.elevation =
                        if (hasFocus) dimen(R.dimen.settings_row_focus_elevation).toFloat() else 0f
                }
                // Left is handled explicitly and always jumps to this category's rail entry.
                row.view.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        railRows.getValue(category).requestFocus()
                        true
                    } else {
                        false
                    }
                }
            }
            val rail = railRows.getValue(category)
            // Initial Right target; activate refreshes it whenever a category becomes active.
            rail.nextFocusRightId = firstRow(category)?.id ?: rail.id
        }
    }

    /**
     * The two About rows link to each other vertically and to the About entry on the left. Both
     * are registered as base focusables, so overlays switch them off too.
     */
    private fun configureAbout() {
        renderAbout()
        aboutNoticesRow.setOnClickListener { openAboutNotices() }
        aboutNoticesClose.setOnClickListener { closeAboutNotices() }
        aboutNoticesRow.nextFocusLeftId = railRows.getValue(Category.About).id
        aboutNoticesRow.nextFocusDownId = aboutUpdateRow.id
        aboutUpdateRow.nextFocusLeftId = railRows.getValue(Category.About).id
        aboutUpdateRow.nextFocusUpId = aboutNoticesRow.id
        baseFocusables += aboutNoticesRow
        baseFocusables += aboutUpdateRow

        // Receives setBaseFocusable so its overlay locks and unlocks the same views as the others.
        // Its completion callback returns to About and focuses the update row.
        appUpdateController = AppUpdateSettingsController(
            activity,
            root.findViewById(R.id.settings_about_update_overlay),
            runtime.appUpdateGateway,
            ::setBaseFocusable
        ) {
            activate(Category.About)
            restoreHostFocus(aboutUpdateRow)
        }
        aboutUpdateRow.setOnClickListener { appUpdateController.startCheck() }
    }

    /**
     * Exactly one of the four panels becomes visible. Rail entries clear their selected state and
     * mark only the active one activated, and Right from that entry targets its first focusable
     * row, or the entry itself if there is none.
     */
    private fun activate(category: Category) {
        activeCategory = category
        appearancePanel.view.visibility = if (category == Category.Appearance) View.VISIBLE else View.GONE
        playbackPanel.view.visibility = if (category == Category.Playback) View.VISIBLE else View.GONE
        generalPanel.view.visibility = if (category == Category.General) View.VISIBLE else View.GONE
        aboutPanel.visibility = if (category == Category.About) View.VISIBLE else View.GONE
        railRows.forEach { (key, row) ->
            row.isSelected = false
            row.isActivated = key == category
        }
        railRows[category]?.let { rail ->
            rail.nextFocusRightId = firstRow(category)?.id ?: rail.id
        }
        syncRailColors()
    }

    /**
     * About has no Row objects; its two rows are layout views wired in configureAbout.
     */
    private fun rows(category: Category): List<Row> = when (category) {
        Category.Appearance -> appearanceRows
        Category.Playback -> playbackRows
        Category.General -> generalRows
        Category.About -> emptyList()
    }

    /**
     * Returns the first focusable, enabled row, or null for a category without one; About always
     * returns the notices row.
     */
    private fun firstRow(category: Category): View? =
        if (category == Category.About) {
            aboutNoticesRow
        } else {
            rows(category).firstOrNull { it.view.isFocusable && it.view.isEnabled }?.view
        }

    /**
     * Reads both stores at call time, so the rows show what is saved rather than any in-memory
     * copy.
     */
    private fun renderAppearance() {
        val appearance = runtime.appAppearancePreferences.load()
        val home = runtime.homeAppearancePreferences.load()
        skinRow.value?.text = activity.getString(R.string.settings_skin_classic)
        textSizeRow.value?.text = activity.getString(
            when (appearance.textSize) {
                InterfaceTextSize.Small -> R.string.settings_text_size_small
                InterfaceTextSize.Medium -> R.string.settings_text_size_medium
                InterfaceTextSize.Large -> R.string.settings_text_size_large
            }
        )
        bindToggle(immersiveRow, home.immersiveCarouselEnabled)
        bindToggle(keepAwakeRow, home.immersiveKeepAwakeEnabled)
        languageRow.value?.text = localeController.selectedLanguage().displayName(activity)
        // Copies the language name into the Appearance rail summary, found by the id assigned in
        // assignRailTextIds.
        root.findViewById<TextView>(R.id.settings_rail_appearance_summary)
            ?.text = languageRow.value?.text
        refreshResponsiveTypographyBounds()
    }

    /**
     * Reads the scope and the cache usage on the calling thread. The usage is shown as a short
     * human-readable size, and the General rail summary names the current scope.
     */
    private fun renderGeneral() {
        val aggregated =
            runtime.searchScopePreferences.loadScopePreference() == SearchScopePreference.Aggregated
        bindToggle(aggregateSearchRow, aggregated)
        clearCacheRow.value?.text = Formatter.formatShortFileSize(
            activity,
            diskCache.usageBytes()
        )
        root.findViewById<TextView>(R.id.settings_rail_general_summary)
            ?.setText(
                if (aggregated) R.string.settings_search_all_servers
                else R.string.settings_search_current_server
            )
    }

    /**
     * The same version text goes into the About panel and the About rail summary.
     */
    private fun renderAbout() {
        val about = SettingsAboutContent.getCurrentInfo()
        val version = SettingsAboutContent.displayText(about)
        root.findViewById<TextView>(R.id.settings_about_version)?.text = version
        root.findViewById<TextView>(R.id.settings_rail_about_summary)?.text = version
    }

    /**
     * On success the host callback and a re-render follow. On failure the rows are not
     * re-rendered, and only a toast is shown.
     */
    private fun saveAppearance(value: AppAppearancePreferences) {
        when (runtime.appAppearancePreferences.save(value)) {
            is AppAppearancePersistenceResult.Success -> {
                onAppearanceApplied(value)
                renderAppearance()
            }
            is AppAppearancePersistenceResult.Failure ->
                Toast.makeText(activity, R.string.settings_appearance_save_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both outcomes re-render, so after a failed save the toggles show the stored value again.
     */
    private fun saveHomeAppearance(value: HomeAppearancePreferences) {
        when (runtime.homeAppearancePreferences.save(value)) {
            is HomeAppearancePersistenceResult.Success -> renderAppearance()
            is HomeAppearancePersistenceResult.Failure -> {
                renderAppearance()
                showPersistenceFailure()
            }
        }
    }

    /**
     * Back and Escape are consumed for both press and release, so neither reaches other handlers
     * while the dialog has focus; the dialog closes on press. Other keys pass through.
     */
    private fun configureClearCacheOverlay() {
        clearCacheCancel.setOnClickListener { closeClearCacheConfirm() }
        clearCacheConfirm.setOnClickListener { confirmClearCache() }
        listOf(
            clearCacheOverlay,
            clearCacheCancel,
            clearCacheConfirm
        ).forEach { view ->
            view.setOnKeyListener { _, keyCode, event ->
                if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                    return@setOnKeyListener false
                }
                if (event.action == KeyEvent.ACTION_DOWN) closeClearCacheConfirm()
                true
            }
        }
    }

    /**
     * Ignores a second open and any open while clearing. Base focusables are switched off, and
     * confirm gets focus by default.
     */
    private fun openClearCacheConfirm() {
        if (clearCacheOverlay.visibility == View.VISIBLE || clearingCache) return
        overlayTrigger = clearCacheRow.view
        clearCacheOverlay.visibility = View.VISIBLE
        clearCacheOverlay.bringToFront()
        setBaseFocusable(false)
        clearCacheCancel.isFocusable = true
        clearCacheConfirm.isFocusable = true
        clearCacheConfirm.post { clearCacheConfirm.requestFocus() }
    }

    /**
     * Refused while clearing, so the dialog stays up until confirmClearCache has finished.
     */
    private fun closeClearCacheConfirm() {
        if (clearingCache) return
        restoreHostFocus(clearCacheRow.view)
        clearCacheOverlay.visibility = View.GONE
        overlayTrigger = null
    }

    /**
     * The flag and the unfocusable buttons stop a second confirmation from starting another clear
     * while one is running.
     */
    private fun confirmClearCache() {
        if (clearingCache) return
        clearingCache = true
        clearCacheCancel.isFocusable = false
        clearCacheConfirm.isFocusable = false
        // The clear runs on the IO dispatcher, and the code after withContext continues on the
        // lifecycle scope's main dispatcher, where views may be touched.
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                clearDiskCacheResult()
            }
            // The flag is reset first and renderGeneral shows the new usage. Focus returns to the
            // row before the dialog is hidden, and the toast reports success or failure.
            clearingCache = false
            renderGeneral()
            restoreHostFocus(clearCacheRow.view)
            clearCacheOverlay.visibility = View.GONE
            overlayTrigger = null
            val message = when (result) {
                is AppDiskCacheClearResult.Cleared ->
                    R.string.settings_clear_cache_done

                is AppDiskCacheClearResult.Failed ->
                    R.string.settings_clear_cache_failed
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both outcomes re-render, so the toggle and rail summary always reflect the stored scope.
     */
    private fun saveSearchScope(value: SearchScopePreference) {
        when (runtime.searchScopePreferences.saveScopePreference(value)) {
            is SearchScopePreferenceWriteResult.Success -> renderGeneral()
            is SearchScopePreferenceWriteResult.Failure -> {
                renderGeneral()
                showPersistenceFailure()
            }
        }
    }

    /**
     * Only reports failure; it does not redraw. Rows change only when the host calls render with
     * new preferences.
     */
    private fun dispatchPlaybackAction(action: SettingsPlaybackAction) {
        if (onPlaybackAction(action) is SettingsPlaybackEffect.PersistenceFailed) {
            showPersistenceFailure()
        }
    }

    /**
     * Shared by the home, search and playback failure paths; all use the same message.
     */
    private fun showPersistenceFailure() {
        Toast.makeText(activity, R.string.settings_appearance_save_failed, Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps the id if the view is missing. The posted check skips a finishing or destroyed
     * activity, and the id is cleared only after focus actually lands, so a failed attempt is
     * retried on the next render.
     */
    private fun restorePendingConfigurationFocus() {
        val viewId = pendingConfigurationFocusId ?: return
        val target = root.findViewById<View>(viewId) ?: return
        target.post {
            if (
                !activity.isFinishing &&
                !activity.isDestroyed &&
                target.isShown &&
                target.isFocusable &&
                target.isEnabled &&
                target.requestFocus()
            ) {
                pendingConfigurationFocusId = null
            }
        }
    }

    /**
     * Shows a generic single-choice picker below trigger. Option views are rebuilt each time, an
     * option is checked when its value equals selected, and choosing one calls onCommit before the
     * picker closes.
     */
    private fun <T> openSelectionOverlay(
        trigger: View,
        options: List<Pair<String, T>>,
        selected: T,
        onCommit: (T) -> Unit
    ) {
        overlayTrigger = trigger
        selectionOptions.removeAllViews()
        options.forEachIndexed { index, (title, value) ->
            val isSelected = value == selected
            val optionText = TextView(activity).apply {
                text = title
                gravity = Gravity.CENTER_VERTICAL
                setTextSizePx(R.dimen.settings_picker_option_text_size)
                typeface = font(R.font.inter_semibold)
                includeFontPadding = false
                setTextColor(color(R.color.settings_fg_1))
            }
            val checkMark = ImageView(activity).apply {
                setImageResource(R.drawable.settings_ic_check)
                setColorFilter(color(R.color.settings_fg_2))
                visibility = if (isSelected) View.VISIBLE else View.GONE
                isFocusable = false
                isClickable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            selectionOptions.addView(
                LinearLayout(activity).apply {
                    // The first nine options get fixed ids; later ones get generated ids.
                    id = selectionOptionId(index)
                    orientation = LinearLayout.HORIZONTAL
                    isFocusable = true
                    isClickable = true
                    this.isSelected = isSelected
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                    minimumHeight = scaledOptionHeight()
                    setBackgroundResource(R.drawable.settings_picker_option_background)

                    addView(optionText, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
                    addView(
                        checkMark,
                        LinearLayout.LayoutParams(
                            dimen(R.dimen.settings_picker_check_size),
                            dimen(R.dimen.settings_picker_check_size)
                        )
                    )

                    setOnFocusChangeListener { _, hasFocus ->
                        optionText.setTextColor(
                            color(
                                if (hasFocus) R.color.settings_focus_fg else R.color.settings_fg_1
                            )
                        )
                        checkMark.setColorFilter(
                            color(
                                if (hasFocus) R.color.settings_focus_fg else R.color.settings_fg_2
                            )
                        )
                    }
                    // Commit runs before close, so in the language case the pending focus id is
                    // already set when focus returns to the row.
                    setOnClickListener {
                        onCommit(value)
                        closeSelectionOverlay()
                    }
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    if (index > 0) topMargin = dimen(R.dimen.settings_picker_option_gap)
                }
            )
        }
        // E.g. with picker padding 12, rows of 48 and gaps of 4, the six seek-step options need 24
        // + 288 + 20 = 332. The result is capped at the maximum height, and with no options the
        // gap term is clamped to zero.
        val rowHeight = scaledOptionHeight()
        val compactHeight = dimen(R.dimen.settings_picker_padding) * 2 +
            rowHeight * options.size +
            dimen(R.dimen.settings_picker_option_gap) * (options.size - 1).coerceAtLeast(0)
        selectionOverlay.layoutParams = selectionOverlay.layoutParams.apply {
            height = compactHeight.coerceAtMost(dimen(R.dimen.settings_picker_max_height))
        }
        // Positioned before being shown, using the new layout height, since the overlay may not
        // have been measured yet.
        positionOverlayBelowTrigger(selectionOverlay, trigger)
        setBaseFocusable(false)
        selectionOverlay.visibility = View.VISIBLE
        selectionOverlay.bringToFront()
        (selectionOptions.children.firstOrNull { it.isSelected } ?: selectionOptions.getChildAt(0))
            ?.let { target -> target.post { target.requestFocus() } }
    }

    @IdRes
    private fun selectionOptionId(index: Int): Int = when (index) {
        0 -> R.id.settings_selection_option_0
        1 -> R.id.settings_selection_option_1
        2 -> R.id.settings_selection_option_2
        3 -> R.id.settings_selection_option_3
        4 -> R.id.settings_selection_option_4
        5 -> R.id.settings_selection_option_5
        6 -> R.id.settings_selection_option_6
        7 -> R.id.settings_selection_option_7
        8 -> R.id.settings_selection_option_8
        else -> View.generateViewId()
    }

    /**
     * Returns the base option height, or the scaled font height if that is larger. E.g. ascent −19
     * and descent 5 give a 24px font height before scaling by the current interface scale.
     */
    private fun scaledOptionHeight(): Int {
        val baseHeight = dimen(R.dimen.settings_picker_option_height)
        val fontSize = activity.resources.getDimension(R.dimen.settings_picker_option_text_size)
        val metrics = Paint().apply { textSize = fontSize }.fontMetricsInt
        val fontHeight = (metrics.descent - metrics.ascent).coerceAtLeast(1)
        val scaledFontHeight = InterfaceLayoutMetrics.scaledPx(
            fontHeight,
            AppTypography.currentInterfaceScale()
        )
        return maxOf(baseHeight, scaledFontHeight)
    }

    /**
     * Focus goes back to the trigger before hiding, so the picker vanishing does not drop focus
     * from its option.
     */
    private fun closeSelectionOverlay() {
        val trigger = overlayTrigger
        overlayTrigger = null
        restoreHostFocus(trigger)
        selectionOverlay.visibility = View.GONE
    }

    /**
     * The value is clamped before use, e.g. 180 gives draft 150 and progress 100, while 40 gives
     * draft 50 and progress 0.
     */
    private fun openSliderOverlay(
        trigger: View,
        value: Int,
        onCommit: (Int) -> Unit
    ) {
        overlayTrigger = trigger
        subtitleDraft = value.coerceIn(50, 150)
        subtitleCommit = onCommit
        subtitleSlider.progress = subtitleDraft - 50
        sliderValue.text = activity.getString(R.string.settings_subtitle_size_value, subtitleDraft)
        positionOverlayBelowTrigger(sliderOverlay, trigger)
        setBaseFocusable(false)
        sliderOverlay.visibility = View.VISIBLE
        sliderOverlay.bringToFront()
        subtitleSlider.post { subtitleSlider.requestFocus() }
    }

    /**
     * Places the overlay the gap below the trigger, or above it when it would pass root's bottom,
     * clamped at the top. E.g. with trigger top 500, height 60, gap 8, overlay 300 and root 720,
     * below is 568. Since 868 > 720, the top becomes 500 − 300 − 8 = 192.
     */
    private fun positionOverlayBelowTrigger(overlay: View, trigger: View) {
        val triggerLocation = IntArray(2)
        val rootLocation = IntArray(2)
        trigger.getLocationOnScreen(triggerLocation)
        root.getLocationOnScreen(rootLocation)
        val params = overlay.layoutParams as FrameLayout.LayoutParams
        val gap = dimen(R.dimen.settings_picker_anchor_gap)
        val relativeTop = triggerLocation[1] - rootLocation[1]
        val below = relativeTop + trigger.height + gap
        // Before the first measure, the height comes from the layout params.
        val overlayHeight = overlay.height.takeIf { it > 0 } ?: params.height
        params.topMargin = if (below + overlayHeight > root.height) {
            (relativeTop - overlayHeight - gap).coerceAtLeast(0)
        } else {
            below
        }
        overlay.layoutParams = params
    }

    /**
     * Confirming commits the draft through the stored callback; back passes commit = false, so the
     * draft is discarded and nothing is dispatched.
     */
    private fun closeSliderOverlay(commit: Boolean) {
        if (commit) subtitleCommit?.invoke(subtitleDraft)
        subtitleCommit = null
        val trigger = overlayTrigger
        overlayTrigger = null
        restoreHostFocus(trigger)
        sliderOverlay.visibility = View.GONE
    }

    /**
     * Loads the notices text on the first open only, then locks base focus and focuses the
     * scrollable content so the D-pad can scroll it.
     */
    private fun openAboutNotices() {
        if (!aboutNoticesLoaded) {
            aboutNoticesText.text = SettingsAboutContent.loadBundledNotices(activity)
            aboutNoticesLoaded = true
        }
        aboutNoticesOverlay.visibility = View.VISIBLE
        aboutNoticesOverlay.bringToFront()
        setBaseFocusable(false)
        aboutNoticesContent.isFocusable = true
        aboutNoticesClose.isFocusable = true
        aboutNoticesContent.post { aboutNoticesContent.requestFocus() }
    }

    /**
     * About is activated first so its row is shown when focus is requested.
     */
    private fun closeAboutNotices() {
        activate(Category.About)
        restoreHostFocus(aboutNoticesRow)
        aboutNoticesOverlay.visibility = View.GONE
    }

    /**
     * Enabling restores focusability only to enabled views, and the top navigation blocks its
     * descendants while base focus is off.
     */
    internal fun setBaseFocusable(enabled: Boolean) {
        baseFocusables.forEach { it.isFocusable = enabled && it.isEnabled }
        topNavigation.descendantFocusability = if (enabled) {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
    }

    /**
     * The target is made focusable again before the request, because setBaseFocusable(false) had
     * switched it off; base focus is then restored. A null target only restores base focus.
     */
    private fun restoreHostFocus(target: View?) {
        target?.also {
            it.isFocusable = it.isEnabled
            it.requestFocus()
        }
        setBaseFocusable(true)
    }

    /**
     * Does nothing for rows without a toggle and thumb; otherwise it sets the track's selected
     * state and moves the thumb to the end for on, the start for off.
     */
    private fun bindToggle(row: Row, enabled: Boolean) {
        val toggle = row.toggle ?: return
        val thumb = row.thumb ?: return
        toggle.isSelected = enabled
        (thumb.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = (if (enabled) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
            thumb.layoutParams = it
        }
    }

    /**
     * In each rail entry, the last text view in depth-first order is treated as the summary and
     * the rest as labels. The focused entry uses the focus colours, and icons are tinted the same
     * way.
     */
    private fun syncRailColors() {
        railRows.values.forEach { row ->
            val textViews = row.depthFirstTextViews().toList()
            textViews.forEachIndexed { index, textView ->
                val isSummary = index == textViews.lastIndex
                textView.setTextColor(
                    when {
                        row.isFocused && isSummary -> Color.parseColor("#990A0A0C")
                        row.isFocused -> color(R.color.settings_focus_fg)
                        isSummary -> color(R.color.settings_fg_3)
                        else -> color(R.color.settings_fg_1)
                    }
                )
            }
            // The icon is looked up by the entry's id; an unknown entry finds no icon and keeps
            // its tint.
            val iconView = row.findViewById<ImageView>(
                when (row.id) {
                    R.id.settings_rail_appearance -> R.id.settings_rail_appearance_icon
                    R.id.settings_rail_playback -> R.id.settings_rail_playback_icon
                    R.id.settings_rail_general -> R.id.settings_rail_general_icon
                    R.id.settings_rail_about -> R.id.settings_rail_about_icon
                    else -> 0
                }
            )
            iconView?.imageTintList = ColorStateList.valueOf(
                if (row.isFocused) color(R.color.settings_focus_fg) else color(R.color.settings_fg_1)
            )
        }
    }

    /**
     * Exposes the private traversal for use outside this class.
     */
    internal fun depthFirstTextViews(view: View): Sequence<TextView> = view.depthFirstTextViews()

    /**
     * A lazy pre-order walk: a TextView is yielded without looking inside it, and a ViewGroup's
     * children are visited in index order.
     */
    private fun View.depthFirstTextViews(): Sequence<TextView> = sequence {
        when (this@depthFirstTextViews) {
            is TextView -> yield(this@depthFirstTextViews)
            is ViewGroup -> {
                for (index in 0 until childCount) {
                    yieldAll(getChildAt(index).depthFirstTextViews())
                }
            }
        }
    }

    /**
     * Exhaustive over BitrateCap, so adding a cap requires a label here.
     */
    private fun bitrateLabel(cap: BitrateCap): String = when (cap) {
        BitrateCap.Unlimited -> activity.getString(R.string.settings_bitrate_original)
        BitrateCap.Mbps80 -> activity.getString(R.string.settings_bitrate_80m)
        BitrateCap.Mbps40 -> activity.getString(R.string.settings_bitrate_40m)
        BitrateCap.Mbps20 -> activity.getString(R.string.settings_bitrate_20m)
        BitrateCap.Mbps12 -> activity.getString(R.string.settings_bitrate_12m)
        BitrateCap.Mbps8 -> activity.getString(R.string.settings_bitrate_8m)
        BitrateCap.Mbps4 -> activity.getString(R.string.settings_bitrate_4m)
    }

    /**
     * Uses the pixel unit so the resolved dimension is not scaled a second time as sp.
     */
    private fun TextView.setTextSizePx(@DimenRes id: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(id))
    }

    /**
     * getDimensionPixelSize rounds, while dp truncates; e.g. at density 1.5, dp(5) is 7.
     */
    private fun dimen(@DimenRes id: Int): Int = activity.resources.getDimensionPixelSize(id)
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
    private fun color(@ColorRes id: Int): Int = activity.getColor(id)
    /**
     * Falls back to the default typeface when the font resource cannot be loaded.
     */
    private fun font(@FontRes id: Int): Typeface = ResourcesCompat.getFont(activity, id) ?: Typeface.DEFAULT

    /**
     * view is the focusable row; shell is what sits in the panel; focusHalo lives in root. value,
     * toggle and thumb are set only for the matching row kind.
     */
    private class Row(
        val view: LinearLayout,
        val value: TextView? = null,
        val toggle: FrameLayout? = null,
        val thumb: View? = null,
        val shell: FrameLayout,
        val focusHalo: View
    )

    /**
     * view's visibility is switched by activate, rows receives the row shells, and scroll is
     * driven directly by the last-row acceptance state.
     */
    private data class Panel(
        val view: LinearLayout,
        val rows: LinearLayout,
        val scroll: ScrollView,
        val title: TextView,
        val subtitle: TextView
    )
}
