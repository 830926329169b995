package com.quanebex.visink.ui.detail

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailEpisode
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailSeason
import com.quanebex.visink.core.detail.ItemDetailSeriesCount
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.ui.DetailEpisodeAdapter
import com.quanebex.visink.ui.DetailEpisodeCard

/** Activity hosting the item-detail D-pad page. */
class ItemDetailActivity : AppCompatActivity() {
    /** Episode cards last submitted to the episode adapter. */
    private var renderedEpisodeCards: List<DetailEpisodeCard>? = null

    /** Episode list the current adapter contents were built from. */
    private var renderedEpisodeSource: List<ItemDetailEpisode>? = null

    /** Season chips keyed by [ItemDetailSeason.index]. */
    private val seasonViews = linkedMapOf<Int, TextView>()

    /** Season chips created beyond [SEASON_IDS]; removed from the season row on rebuild. */
    private val extraSeasonChips = mutableListOf<TextView>()

    /** Season identities bound to [seasonViews]; chips rebuild only when these change. */
    private var renderedSeasonIds: List<String>? = null

    /** Hero action that regains focus after an episode update when no season chip holds it. */
    private var pinnedHeroAction: View? = null

    private lateinit var progressRow: View
    private lateinit var progressBar: ProgressBar
    private lateinit var progressLabel: TextView
    private lateinit var primary: TextView
    private lateinit var restart: TextView
    private lateinit var version: TextView
    private lateinit var subtitle: TextView
    private lateinit var audio: TextView
    private lateinit var favorite: TextView
    private lateinit var watched: TextView
    private lateinit var search: TextView
    private lateinit var errorBanner: LinearLayout
    private lateinit var errorBannerMessage: TextView
    private lateinit var errorBannerRetry: TextView
    private lateinit var seasonSection: View
    private lateinit var seasonSummary: TextView
    private lateinit var seasonChipRow: LinearLayout

    private lateinit var episodeRangeScroll: HorizontalScrollView

    private lateinit var episodeRow: RecyclerView
    private lateinit var episodeAdapter: DetailEpisodeAdapter

    /** Formats the series season/episode count; episodes are omitted when the total is zero. */
    private fun seriesCountText(state: ItemDetailUiState): String? {
        // No seasons yields null, which the summary shows as empty text.
        if (state.seasons.isEmpty()) return null

        val episodes = ItemDetailSeriesCount.episodeTotal(
            seasons = state.seasons,
            seriesChildCount = state.item?.childCount,
            fallbackLoadedEpisodeCount = state.episodes.size,
        )

        // A zero episode total falls back to the season-only string.
        return if (episodes > 0) {
            getString(R.string.item_detail_season_episode_count, state.seasons.size, episodes)
        } else {
            getString(R.string.item_detail_season_count, state.seasons.size)
        }
    }

    /** Updates the thin progress row shared by movie and series resume projections. */
    private fun renderProgress(state: ItemDetailUiState) {
        val position = state.activeUserData.playbackPositionTicks
        val runtime = when (state.kind) {
            // Series resume data belongs to the selected episode, so the runtime comes from that
            // episode, and is 0 when none is selected.
            ItemDetailKind.Series -> state.selectedEpisode?.runtimeTicks ?: 0L
            else -> state.item?.runtimeTicks ?: 0L
        }

        // Requires both values to be positive, so a missing runtime (0) hides the row instead of
        // dividing by zero.
        progressRow.isVisible = position > 0L && runtime > 0L
        if (progressRow.isVisible) {
            // Scales to 0..10,000 by multiplying before dividing, so precision is kept: 3,000 of
            // 12,000 ticks gives 2,500. The clamp holds a position past the runtime at 10,000.
            // Runtime is never zero here because the row is visible only when it is positive.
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
        // The series branches come first, so a series never shows the plain Play or Resume label.
        // A missing episode gives an empty code.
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
        // Only dims the actions during a refresh; it does not change visibility or enablement.
        primary.alpha = if (refreshing) 0.6f else 1f
        restart.alpha = if (refreshing) 0.6f else 1f

        val source = state.selectedMediaSource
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
        // Icon-only actions: the text is cleared and the icon and tint are set again on every
        // render.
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
        // Restart is shown only when there is saved progress.
        bindOptionalHeroAction(restart, hasProgress)
        favorite.isVisible = true
        watched.isVisible = true
        search.isVisible = true
        // Runs after every visibility change above, so the focus chain uses the final set of
        // actions.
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
        // Retry is focused only for network errors, the only state in which the banner shows it.
        if (showRetry) requestInitialErrorFocus()
    }

    /** Shows the error message and exposes Retry only for network errors. */
    private fun renderErrorBanner(state: ItemDetailUiState) {
        // For non-error states the banner is hidden and its message is left unchanged.
        val visible = state.visualState in ERROR_STATES
        errorBanner.isVisible = visible
        if (!visible) return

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
        // Both parts are hidden during a refresh load, even for a series with data.
        seasonSection.isVisible = settled && series && state.seasons.isNotEmpty()
        episodeRow.isVisible = settled && series && state.episodes.isNotEmpty()
        // Non-series items return before the chip and episode binding, leaving the previous chips
        // bound but hidden.
        if (!series) {
            episodeRangeScroll.isVisible = false
            return
        }

        renderEpisodeRanges(state, settled)

        val seasonIds = state.seasons.map { it.id }
        if (seasonIds != renderedSeasonIds) {
            renderedSeasonIds = seasonIds
            // Drop the extra chips of the previous season list and hide the static ones.
            extraSeasonChips.forEach(seasonChipRow::removeView)
            extraSeasonChips.clear()
            seasonViews.clear()
            SEASON_IDS.forEach { findViewById<View>(it).isVisible = false }

            state.seasons.forEachIndexed { position, season ->
                val chip = obtainSeasonChip(position)
                bindSeasonChip(chip, season)
                // Keyed by season index, not position; a repeated index replaces the earlier chip
                // in the map.
                seasonViews[season.index] = chip
            }

            wireHorizontalFocus(seasonViews.values.toList())
        }

        // Selection is refreshed on every render, even when the chips were not rebuilt.
        seasonViews.forEach { (index, chip) -> chip.isSelected = index == state.selectedSeasonIndex }
        // Skipped when no season is selected.
        state.selectedSeasonIndex?.let(::revealSeasonChip)

        seasonSummary.text = seriesCountText(state).orEmpty()

        // Episode cards are rebuilt only when the episode list changes.
        if (renderedEpisodeSource != state.episodes) {
            // Stored before submitting, so repeated renders with an equal list skip the rebuild.
            renderedEpisodeSource = state.episodes
            val cards = state.episodes.map(::episodeCard)
            renderedEpisodeCards = cards
            // Runs only after the new list is committed. Focus stays on a season chip that holds
            // it; otherwise it goes back to the pinned hero action.
            episodeAdapter.submitList(cards) {
                scrollToResumeIfNeeded(state)
                val current = currentFocus
                // Compared by identity, because focus must be on one of the bound chip instances.
                if (current != null && seasonViews.values.any { it === current }) {
                    current.requestFocus()
                } else {
                    restoreHeroActionFocus(pinnedHeroAction)
                }
            }
        } else {
            // Still runs when the list is unchanged, so a new selection or resume position scrolls
            // without rebuilding the cards.
            scrollToResumeIfNeeded(state)
        }
    }

    companion object {
        /** Visual states that show the error banner. */
        private val ERROR_STATES = setOf(
            ItemDetailVisualState.ErrorAuth,
            ItemDetailVisualState.ErrorNotFound,
            ItemDetailVisualState.ErrorNetwork,
        )
    }
}
