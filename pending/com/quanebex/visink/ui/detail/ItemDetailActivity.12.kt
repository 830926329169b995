package com.quanebex.visink.ui.detail

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailResumePlacement
import com.quanebex.visink.core.detail.ItemDetailRouteRequest
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.person.PersonDetailOrigin
import com.quanebex.visink.core.person.PersonDetailOriginPolicy
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackSourceRoutes
import com.quanebex.visink.ui.DetailEpisodeAdapter
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.person.PersonDetailActivity
import com.quanebex.visink.ui.search.SearchActivity
import kotlinx.coroutines.launch
import android.widget.TextView

class ItemDetailActivity : AppCompatActivity() {
    private lateinit var avatar: TopNavAvatarView

    private lateinit var title: TextView

    private lateinit var errorBannerRetry: TextView

    private lateinit var episodeRow: RecyclerView

    private lateinit var episodeAdapter: DetailEpisodeAdapter

    private lateinit var primary: TextView

    private lateinit var accountOverlay: AccountMenuOverlayView

    private var scrolledEpisodesKey: String? = null

    private var prefetchedPlayTargetId: String? = null

    /**
     * Scrolls the series episode row once per episode set so the resume episode is centred. Later
     * states with the same key leave the user's scroll alone.
     */
    private fun scrollToResumeIfNeeded(
        state: ItemDetailUiState,
        attempt: Int = 0,
    ) {
        if (state.kind != ItemDetailKind.Series || state.episodes.isEmpty()) {
            // Clearing the key on an empty list makes the next non-empty list scroll again, even
            // if it matches the earlier key.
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
        // With any other layout manager, nothing scrolls and the key stays unset.
        val layoutManager = episodeRow.layoutManager as? LinearLayoutManager ?: return
        val rowReady = episodeRow.width > 0 && episodeRow.isShown
        if (!rowReady) {
            // Row not laid out yet; try again on the next frame.
            if (attempt < 20) {
                episodeRow.post { scrollToResumeIfNeeded(state, attempt + 1) }
            }
            return
        }
        // With no resume episode, the row rests at the first item, aligned to the start padding,
        // instead of being centred.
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
        // Stops any fling first so it cannot carry the row past the requested position.
        episodeRow.stopScroll()
        layoutManager.scrollToPositionWithOffset(targetPosition, offset)
        // Recorded only after a real scroll, so a deferred attempt still counts as pending.
        scrolledEpisodesKey = identityKey
    }

    private fun requestEpisodeFocus(
        position: Int,
        settlePage: Boolean = false,
        attempt: Int = 0,
    ) {
        if (position !in 0 until episodeAdapter.itemCount) return
        episodeRow.stopScroll()
        // The view holder only exists after layout, so focus is requested on the next frame. If it
        // is still missing or refuses focus, this retries every 50 ms, up to 20 times (about one
        // second).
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

    private fun requestInitialPrimaryFocus(attempt: Int = 0) {
        lockDetailRestViewport()
        primary.post {
            // In touch mode, requestFocus fails unless the view is focusable in touch mode.
            primary.isFocusableInTouchMode = true
            lockDetailRestViewport()
            val focused = primary.requestFocus()
            // Retries every 50 ms, up to 20 times.
            if (!focused && attempt < 20) {
                primary.postDelayed(
                    { requestInitialPrimaryFocus(attempt + 1) },
                    50L,
                )
            }
        }
    }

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

    internal fun handleRoute(route: ItemDetailRouteRequest) = when (route) {
        ItemDetailRouteRequest.NavigateBack -> finish()
        ItemDetailRouteRequest.AccountMenu -> accountOverlay.present(avatar)
        is ItemDetailRouteRequest.Player -> launchPlayer(route)
        is ItemDetailRouteRequest.Search -> launchDestination(
            SearchActivity.intent(this, query = route.query),
        )
        is ItemDetailRouteRequest.MovieDetail -> launchDestination(movieIntent(this, route.itemId))
        is ItemDetailRouteRequest.ItemDetail -> launchDestination(seriesIntent(this, route.itemId))
        is ItemDetailRouteRequest.PersonDetail -> {
            // The cast origin follows this screen's kind. If the policy rejects it, the person tap
            // does nothing.
            val origin = when (kind) {
                ItemDetailKind.Series -> PersonDetailOrigin.SeriesDetailCast
                ItemDetailKind.Movie -> PersonDetailOrigin.MovieDetailCast
            }
            if (PersonDetailOriginPolicy.allows(origin)) {
                launchDestination(PersonDetailActivity.intent(this, route.personId, route.name))
            }
        }
    }

    private fun prefetchPlaybackForItem(state: ItemDetailUiState) {
        val item = state.item ?: return
        lifecycleScope.launch {
            try {
                val prefs = getPlaybackPreferencesGateway().load()
                data class Target(
                    val itemId: String,
                    val title: String,
                    val type: String,
                    val parentId: String?,
                    val resumeTicks: Long,
                )

                // A series prefers the selected episode over the resume episode. With neither,
                // nothing is prefetched. The episode title is prefixed with the series title, e.g.
                // "Show · Pilot".
                val target = when (state.kind) {
                    ItemDetailKind.Movie -> Target(
                        itemId = item.id,
                        title = item.title,
                        type = "Movie",
                        parentId = null,
                        resumeTicks = prefs.resumeTicksFor(null),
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
                            resumeTicks = prefs.resumeTicksFor(episode.runtimeTicks),
                        )
                    }
                }
                // Repeated states for the same target warm only once. The id is recorded before
                // warming starts.
                if (prefetchedPlayTargetId == target.itemId) return@launch
                prefetchedPlayTargetId = target.itemId
                val command = PlaybackResolveCommand(
                    itemId = target.itemId,
                    title = target.title,
                    itemType = target.type,
                    seriesId = target.parentId,
                    resumeTicks = target.resumeTicks,
                    sourceRoute = PlaybackSourceRoutes.itemDetail(item.id),
                    maxBitRate = prefs.bitrateCap.bitrate,
                    appendSubtitlesInManifest = !prefs.directPlayEnabled,
                    officialRating = item.officialRating,
                )
                runtime.currentPlaybackRuntime()?.warmForCommand(command) {
                    resolvePlayback(command)
                }
            } catch (e: Exception) {
            }
        }
    }

}
