package com.quanebex.visink.ui.detail

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailEpisodeJumpRange
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailUiState

class ItemDetailActivity : AppCompatActivity() {

    private lateinit var actionFocusHalo: ItemDetailFocusHaloView
    private lateinit var audio: TextView
    private lateinit var castRow: RecyclerView
    private lateinit var castSection: View
    private lateinit var detailScroll: ItemDetailScrollView
    private lateinit var episodeRangeScroll: HorizontalScrollView
    private lateinit var episodeRow: RecyclerView
    private lateinit var favorite: TextView
    private lateinit var heroBackdropFrame: ItemDetailBackdropFrameLayout
    private lateinit var mediaInfoRow: RecyclerView
    private lateinit var mediaInfoSection: View
    private var pinnedHeroAction: View? = null
    private lateinit var primary: TextView
    private lateinit var restart: TextView
    private lateinit var search: TextView
    private lateinit var seasonSection: View
    private lateinit var sectionsSkeleton: View
    private lateinit var similarRow: RecyclerView
    private lateinit var similarSection: View
    private lateinit var subtitle: TextView
    private lateinit var version: TextView
    private lateinit var watched: TextView
    private val seasonViews = LinkedHashMap<Int, TextView>()
    private val episodeRangeViews = LinkedHashMap<Int, TextView>()
    private var episodeJumpRanges: List<ItemDetailEpisodeJumpRange> = emptyList()
    private var renderedMediaInfoPanels: List<ItemDetailMediaInfoPanel> = emptyList()

    // region Focus wiring
    /** Play / Restart Down → 季/剧集/演员/相似/媒体信息，不支持则留作空操作。 */
    private fun wireDownFocus(state: ItemDetailUiState) {
        // Order gives the Down priority: selected season (or the first season), first episode
        // range, cast, similar, then the first media info panel.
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

    private fun heroActions(): List<TextView> =
        listOf(primary, restart, version, subtitle, audio, favorite, watched, search)

    private fun pinHeroAction(action: View) {
        // While set, this overrides the action passed to restoreHeroActionFocus.
        pinnedHeroAction = action
    }

    private fun bindOptionalHeroAction(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
        // 隐藏控件同时禁用焦点与点击。
        view.isEnabled = visible
        view.isFocusable = visible
        view.isClickable = visible
    }

    private fun traversableHeroActions(): List<View> =
        heroActions().filter { action ->
            action.visibility == View.VISIBLE && action.isEnabled && action.isFocusable
        }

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

    private fun lockDetailRestViewport() {
        setBelowFoldFocusBlocked(true)
        detailScroll.setRestViewportLocked(true)
        // At rest with no page scroll running, the backdrop offset is zeroed here. Otherwise the
        // page is scrolled back to the top.
        val alreadyAtRest = detailScroll.scrollY == 0 && !detailScroll.isPageScrollRunning
        if (alreadyAtRest) {
            heroBackdropFrame.translationY = 0f
        } else {
            detailScroll.scrollPageTo(0)
        }
    }

    private fun unlockDetailRestViewport() {
        setBelowFoldFocusBlocked(false)
        detailScroll.setRestViewportLocked(false)
    }

    private fun restoreHeroRestFocus() {
        // Below-fold focus is blocked and the viewport locked before focusing primary.
        lockDetailRestViewport()
        primary.requestFocus()
    }

    private fun restoreHeroActionFocus(action: View?) {
        val pinnedAction = pinnedHeroAction
        val restoredAction = pinnedAction ?: action
        val actions = traversableHeroActions()
        // The pinned action wins over the passed one. If it is hidden or disabled, the first
        // usable action at or after its slot is taken, else the last usable one; with no usable
        // action at all, nothing happens.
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
            // Posted twice to different views, so the restore may run twice; the hasFocus checks
            // keep a second run harmless.
            target.post(restore)
            episodeRow.post(restore)
        }
    }

    private fun focusFirstContent(): Boolean {
        val state = getViewModel().state.value
        if (state.kind == ItemDetailKind.Series && seasonViews.isNotEmpty()) {
            seasonViews.values.first().requestFocus(); revealFocusedBand(seasonSection); return true
        }
        // Checked for every kind, not only Series.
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

    private fun focusAboveEpisode(position: Int): Boolean {
        // Range buttons are keyed by their startIndex. If no button exists for it, this still
        // returns true without moving focus.
        val range = episodeJumpRanges.firstOrNull { it.contains(position) }
        if (range != null) {
            episodeRangeViews[range.startIndex]?.requestFocus()
            revealFocusedBand(episodeRangeScroll)
            return true
        }
        // Outside every jump range, focus moves up to the seasons or to the hero.
        return focusAboveEpisodeRanges()
    }

    private fun focusAboveEpisodeRanges(): Boolean {
        val state = getViewModel().state.value
        val activeSeason = seasonViews[state.selectedSeasonIndex]
            ?: seasonViews.values.firstOrNull()
        if (activeSeason != null) {
            activeSeason.requestFocus()
            revealFocusedBand(seasonSection)
        } else {
            restoreHeroRestFocus()
        }
        // Always true: the hero is the last fallback, so Up is always consumed.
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
        val state = getViewModel().state.value
        if (state.kind == ItemDetailKind.Series && requestRecyclerFocusIfPresent(episodeRow)) return true
        restoreHeroRestFocus()
        return true
    }

    private fun requestRecyclerFocusIfPresent(recycler: RecyclerView): Boolean {
        // An empty or non-visible row returns false so callers fall through to the next row.
        if ((recycler.adapter?.itemCount ?: 0) == 0 || recycler.visibility != View.VISIBLE) return false
        // 剧集行定位到当前选中的剧集，其它行从第一个条目开始。
        val position = if (recycler === episodeRow) selectedEpisodePosition() else 0
        requestRecyclerFocus(recycler, position)
        return true
    }

    // endregion

}
