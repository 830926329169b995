package com.quanebex.visink.ui.detail

import android.view.KeyEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailEpisodeJumpRange
import com.quanebex.visink.core.detail.ItemDetailEpisodeJumpRanges
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailPerson
import com.quanebex.visink.core.detail.ItemDetailSeason
import com.quanebex.visink.core.detail.ItemDetailSummary
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.ui.CastAdapter
import com.quanebex.visink.ui.CastCard
import com.quanebex.visink.ui.typography.AppTypography
import java.util.Locale

class ItemDetailActivity : AppCompatActivity() {
    private lateinit var title: TextView
    private lateinit var seasonChipScroll: HorizontalScrollView
    private lateinit var seasonChipRow: LinearLayout
    private lateinit var episodeRangeScroll: HorizontalScrollView
    private lateinit var episodeRangeRow: LinearLayout
    private lateinit var castSection: View
    private lateinit var castEmpty: TextView
    private lateinit var similarSection: View
    private lateinit var similarSubtitle: TextView
    private lateinit var similarEmpty: TextView
    private lateinit var mediaInfoSection: View
    private lateinit var mediaInfoSubtitle: TextView

    private lateinit var castAdapter: CastAdapter
    private lateinit var similarAdapter: DetailSimilarAdapter
    private lateinit var mediaInfoAdapter: ItemDetailMediaInfoAdapter

    private val extraSeasonChips = mutableListOf<TextView>()
    private val seasonViews = linkedMapOf<Int, TextView>()
    /**
     * Insertion order follows the ranges, so values.first() is the leftmost chip.
     */
    private val episodeRangeViews = linkedMapOf<Int, TextView>()
    /**
     * Null until the first render, so the first episode list always builds the range chips, even
     * an empty one.
     */
    private var renderedEpisodeRangeKey: List<Pair<String?, Int>>? = null
    private var episodeJumpRanges: List<ItemDetailEpisodeJumpRange> = emptyList()
    private var activeEpisodeIndex: Int = 0
    private var renderedMediaInfoPanels: List<ItemDetailMediaInfoPanel> = emptyList()
    private var renderedPeopleSource: List<ItemDetailPerson>? = null
    private var renderedPeopleCards: List<CastCard> = emptyList()
    private var renderedSimilarSource: List<ItemDetailSummary>? = null
    private var renderedSimilarCards: List<DetailSimilarCard> = emptyList()
    private var renderedMediaInfoKey: MediaInfoRenderKey? = null

    private fun obtainSeasonChip(position: Int): TextView {
        // Layout-provided chips first, then chips created on demand.
        SEASON_IDS.getOrNull(position)?.let { return findViewById(it) }
        // Positions beyond the layout ids get a new chip, appended to the row and recorded in
        // extraSeasonChips.
        return TextView(this, null, 0, R.style.ItemDetailSeasonChip).apply { id = View.generateViewId() }.also { chip ->
            extraSeasonChips += chip
            seasonChipRow.addView(chip)
        }
    }

    private fun bindSeasonChip(chip: TextView, season: ItemDetailSeason) {
        chip.isVisible = true
        chip.text = season.title
        chip.contentDescription = "itemDetail.season.${season.index}"
        chip.nextFocusDownId = R.id.item_detail_episode_0
        chip.setOnClickListener { viewModel.selectSeason(season.index) }
        chip.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) revealSeasonChip(season.index)
        }
        // Only a key-down of DPAD_DOWN is handled. Focus moves to the first range chip if there is
        // one, otherwise to the selected episode, and the key is consumed.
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

    private fun revealSeasonChip(seasonIndex: Int) {
        val chip = seasonViews[seasonIndex] ?: return
        seasonChipScroll.post {
            // Chip bounds and the scroll width are only meaningful after layout. Before that, the
            // scroll math would use zeros.
            if (!chip.isLaidOut || seasonChipScroll.width == 0) return@post
            val left = chip.left
            val right = chip.right
            val scrollX = seasonChipScroll.scrollX
            val visibleWidth = seasonChipScroll.width
            when {
                // A chip cut off on the left is scrolled to sit flush at the left edge.
                left < scrollX -> seasonChipScroll.scrollTo(left, 0)
                // This aligns the chip's right edge with the viewport edge. For example, right 900
                // and width 600 scroll to 300. The result is clamped so it never goes negative.
                right > scrollX + visibleWidth -> seasonChipScroll.scrollTo((right - visibleWidth).coerceAtLeast(0), 0)
            }
        }
    }

    private fun renderEpisodeRanges(state: ItemDetailUiState, showRealSections: Boolean) {
        // The key pairs each id with its episodeIndex, so a renumbered episode also rebuilds the
        // chips even if no id changed.
        val rangeKey = state.episodes.map { it.id to it.episodeIndex }
        // The range chips are rebuilt only when the episode list changes.
        if (rangeKey != renderedEpisodeRangeKey) {
            renderedEpisodeRangeKey = rangeKey
            episodeJumpRanges = ItemDetailEpisodeJumpRanges.make(state.episodes)
            // A selected id missing from the list gives indexOfFirst -1, which is clamped to 0. No
            // selection also gives 0. This only runs when the list changes, so range clicks are
            // not overwritten by later renders.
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
                    // DOWN jumps into the range's first episode, the same as a click. UP is left
                    // to focusAboveEpisodeRanges.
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
            // Horizontal focus is wired only after every chip exists, so each neighbour id is
            // already assigned.
            wireHorizontalFocus(episodeRangeViews.values.toList())
        }
        // Visibility is recomputed on every render, including when the chips were not rebuilt.
        episodeRangeScroll.isVisible = showRealSections && episodeJumpRanges.isNotEmpty()
        updateEpisodeRangeSelection()
    }

    private fun activateEpisodeRange(range: ItemDetailEpisodeJumpRange) {
        // The range's start becomes the active index, so this chip is the one highlighted.
        activeEpisodeIndex = range.startIndex
        updateEpisodeRangeSelection()
        requestEpisodeFocus(range.startIndex, true)
    }

    private fun updateEpisodeRangeSelection() {
        episodeJumpRanges.forEach { range ->
            episodeRangeViews[range.startIndex]?.isSelected = range.contains(activeEpisodeIndex)
        }
    }

    private fun renderPeople(state: ItemDetailUiState) {
        val people = state.item?.people.orEmpty()
        // During RefreshLoading both the section and its empty label stay hidden.
        castSection.isGone = state.visualState == ItemDetailVisualState.RefreshLoading || people.isEmpty()
        castEmpty.isVisible = state.visualState != ItemDetailVisualState.RefreshLoading && people.isEmpty()
        applyCastTypographyMetrics()
        // Cards are rebuilt and resubmitted only when the people list differs by equality.
        // Visibility and typography above are still applied on every call.
        if (renderedPeopleSource == people) return
        renderedPeopleSource = people
        renderedPeopleCards = people.map { CastCard(it.id, it.name, it.role, it.artwork, it.type) }
        castAdapter.submitList(renderedPeopleCards)
    }

    private fun renderSimilar(state: ItemDetailUiState) {
        val items = state.similarItems
        similarSection.isGone = state.visualState == ItemDetailVisualState.RefreshLoading || items.isEmpty()
        similarEmpty.isVisible = state.visualState != ItemDetailVisualState.RefreshLoading && items.isEmpty()
        // The count is refreshed on every call, even when the cards are not rebuilt.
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
                    // Locale.US keeps a dot as the decimal separator. For example, 8.46 becomes
                    // "8.5".
                    item.communityRating?.let { add("%.1f".format(Locale.US, it)) }
                }.joinToString(" · "),
                item.artwork,
            )
        }
        similarAdapter.submitList(renderedSimilarCards)
    }

    private fun renderMediaInfo(state: ItemDetailUiState) {
        // Panels are rebuilt only when one of these fields changes. Other state changes reuse the
        // last panels.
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
        // The subtitle is left untouched when there are no panels, because the section is gone.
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
}
