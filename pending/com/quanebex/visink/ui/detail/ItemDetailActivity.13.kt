package com.quanebex.visink.ui.detail

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.PlayerActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailEpisode
import com.quanebex.visink.core.detail.ItemDetailFocusTarget
import com.quanebex.visink.core.detail.ItemDetailRouteRequest
import com.quanebex.visink.core.detail.ItemDetailTrackKind
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackEpisodeChainEntry
import com.quanebex.visink.core.player.PlaybackLaunchContract
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackSourceRoutes
import com.quanebex.visink.core.player.toLaunchDescriptor
import com.quanebex.visink.ui.DetailEpisodeCard
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.typography.AppTypography
import com.quanebex.visink.ui.typography.InterfaceLayoutMetrics
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ItemDetailActivity : AppCompatActivity() {

    companion object

    private lateinit var version: TextView
    private lateinit var subtitle: TextView
    private lateinit var audio: TextView
    private lateinit var title: TextView

    private lateinit var castRow: RecyclerView
    private lateinit var similarRow: RecyclerView
    internal var runtimeDependencies: ItemDetailRuntimeDependencies? = null
    private var pendingReturnFocus: ItemDetailFocusTarget? = null
    private val playerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
    }

    /**
     * Both a missing playback runtime and a null resolve result are treated as an expired session,
     * not as a playback error.
     */
    private fun launchPlayer(route: ItemDetailRouteRequest.Player) {
        lifecycleScope.launch {
            try {
                val preferences = playbackPreferencesGateway.load()
                val command = PlaybackResolveCommand(
                    itemId = route.itemId,
                    title = route.title,
                    itemType = route.itemType,
                    sourceRouteHandle = PlaybackSourceRoutes.itemDetail(route.itemId),
                    maxBitrate = preferences.bitrateCap.bitrate,
                    seriesId = route.seriesId,
                    resumePositionTicks = preferences.resumeTicksFor(route.resumePositionTicks),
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
                    playerRequest(command = command, context = this@ItemDetailActivity)
                } ?: throw PlaybackAuthenticationRequiredException("No authenticated playback provider session.")
                PlaybackLaunchContract.requireResolved(command.toLaunchDescriptor(), launchRequest)
                val loadedEpisodes = viewModel.state.value.episodes
                // The episode chain is attached only when episodes are loaded and the request has
                // a launch context. Otherwise the resolved request is launched unchanged.
                val launchWithChain = if (loadedEpisodes.isNotEmpty() && launchRequest.launchContext != null) {
                    launchRequest.copy(
                        launchContext = launchRequest.launchContext.copy(
                            episodeChain = loadedEpisodes.map { episode ->
                                PlaybackEpisodeChainEntry(
                                    itemId = episode.id,
                                    episodeIndex = episode.episodeIndex,
                                    title = episode.title,
                                )
                            },
                        ),
                    )
                } else {
                    launchRequest
                }
                // Records the focused target before the player starts, while this screen's focus
                // still reflects the user's choice.
                pendingReturnFocus = currentFocusTarget()
                // An injected intent factory takes precedence. PlayerActivity.createIntent is used
                // only when none is set.
                val intent = runtimeDependencies?.playerIntentFactory?.invoke(this@ItemDetailActivity, launchWithChain)
                    ?: PlayerActivity.createIntent(this@ItemDetailActivity, launchWithChain)
                playerLauncher.launch(intent)
            } catch (error: PlaybackAuthenticationRequiredException) {
                // The session is cleared without a verification-change notification before routing
                // to the session-expired screen.
                runtime.defaultComposition.runtimeServices.clearSession(notifyVerificationChange = false)
                AndroidRootNavigator.sessionExpired(this@ItemDetailActivity)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Toast.makeText(
                    this@ItemDetailActivity,
                    getString(R.string.detail_status_playback_failed, error.message.orEmpty()),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    private fun episodeCard(episode: ItemDetailEpisode): DetailEpisodeCard = DetailEpisodeCard(
        id = episode.id,
        code = episode.code,
        title = episode.title,
        duration = formatRuntime(episode.runtimeTicks) ?: "",
        seasonIndex = episode.seasonIndex,
        episodeIndex = episode.episodeIndex,
        runtimeTicks = episode.runtimeTicks,
        artwork = episode.backdropArtwork,
        progress = if (episode.runtimeTicks > 0L) {
            // Gives a percentage from 0 to 100, not a fraction. For example, a position of
            // 18,000,000,000 ticks in a runtime of 36,000,000,000 gives 50.0. The runtime > 0
            // check avoids dividing by zero.
            episode.userData.playbackPositionTicks.toDouble() * 100.0 / episode.runtimeTicks.toDouble()
        } else {
            null
        },
        watched = episode.userData.played,
        watchedPositionTicks = episode.userData.playbackPositionTicks,
        airDate = episode.premiereDate,
        description = episode.overview,
    )

    /**
     * Any state other than auth and not-found falls back to the network error text. The same
     * applies to errorMessage.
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

    private fun ItemDetailTrackKind?.focusFor(): ItemDetailFocusTarget? = when (this) {
        ItemDetailTrackKind.Version -> ItemDetailFocusTarget.Version
        ItemDetailTrackKind.Subtitle -> ItemDetailFocusTarget.Subtitle
        ItemDetailTrackKind.Audio -> ItemDetailFocusTarget.Audio
        null -> null
    }

    private fun ItemDetailTrackKind.trackButton(): View = when (this) {
        ItemDetailTrackKind.Version -> version
        ItemDetailTrackKind.Subtitle -> subtitle
        ItemDetailTrackKind.Audio -> audio
    }

    /**
     * Ticks are 10,000,000 per second. Minutes are truncated, so anything under one minute, zero
     * or negative returns null, and the episode card then shows an empty duration. For example,
     * 54,000,000,000 ticks is 90 minutes, formatted with 1 and 30.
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
     * Locale.US keeps ASCII digits whatever the device locale is. For example, 3,725 seconds gives
     * "1:02:05" and 125 seconds gives "2:05".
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
     * Truncates toward zero, so fractional pixels are dropped.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    private fun applyCastTypographyMetrics() {
        val interfaceScale = AppTypography.currentInterfaceScale()
        val baseRowHeight = dimen(R.dimen.item_detail_cast_row_height)
        val avatarSize = dimen(R.dimen.item_detail_cast_avatar_size)
        val textTopMargin = dimen(R.dimen.item_detail_cast_text_top)
        val textBottomMargin = dimen(R.dimen.item_detail_cast_text_gap)
        val characterHeight = fontLineHeight(R.dimen.item_detail_cast_character_size, R.font.inter_medium)
        val nameHeight = fontLineHeight(R.dimen.item_detail_cast_name_size, R.font.app_sans)
        val roleHeight = fontLineHeight(R.dimen.item_detail_cast_function_size, R.font.app_sans)
        // Only the three text line heights are scaled by the interface scale. The avatar and
        // margins are not, and the gap is counted twice.
        val textStackHeight = avatarSize + textTopMargin + textBottomMargin * 2 +
            InterfaceLayoutMetrics.scaledPx(characterHeight + nameHeight + roleHeight, interfaceScale)
        // The row never shrinks below the base dimension. It grows only when scaled text needs
        // more room.
        applyStripRowHeight(castRow, maxOf(baseRowHeight, textStackHeight))
    }

    private fun applySimilarTypographyMetrics() {
        val interfaceScale = AppTypography.currentInterfaceScale()
        val baseRowHeight = dimen(R.dimen.item_detail_similar_row_height)
        val titleHeight = fontLineHeight(R.dimen.item_detail_similar_title_size, R.font.inter_semibold)
        val supportHeight = fontLineHeight(R.dimen.item_detail_similar_support_size, R.font.app_sans)
        val titleTopMargin = dimen(R.dimen.home_portrait_title_margin_top)
        val supportTopMargin = dimen(R.dimen.home_portrait_subtitle_margin_top)
        val textStackHeight = dimen(R.dimen.item_detail_similar_image_height) +
            InterfaceLayoutMetrics.scaledPx(titleHeight + titleTopMargin + supportHeight + supportTopMargin, interfaceScale)
        // The focus inset is added above and below the content, so the focused card's outline fits
        // inside the row.
        val outerFocusHeight = textStackHeight + dimen(R.dimen.item_detail_similar_row_focus_inset) * 2
        applyStripRowHeight(similarRow, maxOf(baseRowHeight, outerFocusHeight))
    }

}
