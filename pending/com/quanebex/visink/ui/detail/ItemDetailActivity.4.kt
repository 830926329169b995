package com.quanebex.visink.ui.detail

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailTrackKind
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.ui.CastAdapter
import com.quanebex.visink.ui.DetailEpisodeAdapter

// This file is an excerpt of the ItemDetailActivity class. It holds the view fields and the code
// that builds the episode, cast, similar and media-info rows, wires the action buttons and their
// focus handling, and sets up back-press handling. Members declared in other parts of the class
// that this part uses:
//   private val CAST_IDS: IntArray
//   private val SIMILAR_IDS: IntArray
//   private val MEDIA_INFO_IDS: IntArray
//   private val kind: ItemDetailKind
//   val viewModel: ItemDetailViewModel
//   private fun updateEpisodeRangeSelection()
//   private fun heroActions(): List<TextView>
//   private fun pinHeroAction(action: View)
//   private fun setBelowFoldFocusBlocked(blocked: Boolean)
//   private fun dismissTrackPopup(target: ItemDetailFocusTarget)
//   private fun applyCastTypographyMetrics()
//   private fun applySimilarTypographyMetrics()
//   private fun dimen(i: Int): Int
class ItemDetailActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    private lateinit var primary: TextView
    private lateinit var restart: TextView
    private lateinit var favorite: TextView
    private lateinit var watched: TextView
    private lateinit var version: TextView
    private lateinit var subtitle: TextView
    private lateinit var audio: TextView
    private lateinit var search: TextView
    private lateinit var actionFocusHalo: ItemDetailFocusHaloView
    private lateinit var episodeRow: RecyclerView
    private lateinit var episodeAdapter: DetailEpisodeAdapter
    private lateinit var castRow: RecyclerView
    private lateinit var castAdapter: CastAdapter
    private lateinit var similarRow: RecyclerView
    private lateinit var similarAdapter: DetailSimilarAdapter
    private lateinit var mediaInfoRow: RecyclerView
    private lateinit var mediaInfoAdapter: ItemDetailMediaInfoAdapter
    private var activeEpisodeIndex = 0
    private var pinnedHeroAction: View? = null

    private fun setupRows() {
        episodeAdapter = DetailEpisodeAdapter(
            onClick = { card -> viewModel.selectEpisode(card.id) },
            onFocus = { card ->
                if (pinnedHeroAction == null) {
                    // While a hero action is pinned, focus landing on episode cards neither
                    // updates the remembered episode nor moves the range selection.
                    viewModel.rememberEpisodeFocus(card.id)
                    val index = viewModel.state.value.episodes.indexOfFirst { it.id == card.id }
                    // A card missing from the current state gives -1 and is ignored, so the active
                    // index only ever points into the current episode list.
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
            // The adapter's contents never change the row's own size.
            setHasFixedSize(true)
        }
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
        mediaInfoAdapter = ItemDetailMediaInfoAdapter(
            ids = MEDIA_INFO_IDS,
            onClick = { chip -> viewModel.selectMediaInfo(chip.selection) },
            onFocus = {},
        )
        mediaInfoRow.apply {
            layoutManager = LinearLayoutManager(this@ItemDetailActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = mediaInfoAdapter
        }
        // The rows start with below-fold focus blocked.
        setBelowFoldFocusBlocked(true)
    }

    private fun setupActions() {
        val actionRow = findViewById<LinearLayout>(R.id.detail_action_row)
        (actionRow.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.WRAP_CONTENT
            topMargin = dimen(
                if (kind == ItemDetailKind.Movie) R.dimen.item_detail_actions_top_movie
                else R.dimen.item_detail_actions_top,
            )
            // The params are assigned back so the width and margin changes take effect.
            actionRow.layoutParams = this
        }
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
            // The button is detached first because addView fails on a view that already has a
            // parent. Its existing LinearLayout params are reused, so only the start margin
            // changes.
            val params = button.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.item_detail_action_size))
            // The first action has no leading gap. The second gets the gap plus the focus-gap
            // compensation, and the rest get just the gap. With a 12px gap and 4px compensation,
            // the margins are 0, 16, 12, 12 and so on.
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
        primary.setOnClickListener {
            // On a network error the primary action retries. During a refresh it does nothing.
            when (viewModel.state.value.visualState) {
                ItemDetailVisualState.ErrorNetwork -> viewModel.retry()
                ItemDetailVisualState.RefreshLoading -> Unit
                else -> viewModel.selectPrimary()
            }
        }
        version.setOnClickListener { viewModel.openTrackSheet(ItemDetailTrackKind.Version) }
        subtitle.setOnClickListener { viewModel.openTrackSheet(ItemDetailTrackKind.Subtitle) }
        audio.setOnClickListener { viewModel.openTrackSheet(ItemDetailTrackKind.Audio) }
        restart.setOnClickListener {
            // Restart is ignored while a refresh is loading, matching the primary action.
            if (viewModel.state.value.visualState != ItemDetailVisualState.RefreshLoading) {
                viewModel.selectRestart()
            }
        }
        favorite.setOnClickListener {
            pinHeroAction(favorite)
            viewModel.toggleFavorite()
        }
        watched.setOnClickListener {
            pinHeroAction(watched)
            viewModel.toggleWatched()
        }
        search.setOnClickListener { viewModel.selectSearch() }
        // The chain reflects each action's visibility and enabled state at this moment.
        wireHorizontalFocus(actions)
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused ->
            val pinnedAction = pinnedHeroAction
            // Focus is pulled back only when it leaves the hero row. Moving between hero actions,
            // or losing focus with nothing focused, leaves the pin alone.
            if (pinnedAction != null && focused != pinnedAction && focused != null && focused !in heroActions()) {
                // Posted so the request runs after the current focus change finishes. By then the
                // pin may have been replaced or the view hidden, so every condition is checked
                // again before focus is pulled back.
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
        // Only visible, enabled and focusable views join the chain. The rest have their explicit
        // left and right targets cleared, so they never point at an action that cannot take focus.
        val visible = views.filter { it.visibility == View.VISIBLE && it.isEnabled && it.isFocusable }
        views.forEach { view ->
            if (view !in visible) {
                view.nextFocusLeftId = View.NO_ID
                view.nextFocusRightId = View.NO_ID
            }
        }
        if (visible.isEmpty()) return
        // The ends are clamped to themselves, so the first view's left and the last view's right
        // do not leave the row. With three views, left goes to 0, 0, 1 and right to 1, 2, 2.
        visible.forEachIndexed { index, view ->
            view.nextFocusLeftId = visible[(index - 1).coerceAtLeast(0)].id
            view.nextFocusRightId = visible[(index + 1).coerceAtMost(visible.lastIndex)].id
        }
    }

    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A non-null target means a track popup has to be dismissed.
                this@ItemDetailActivity.viewModel.handleBack()?.let(::dismissTrackPopup)
            }
        })
    }
}
