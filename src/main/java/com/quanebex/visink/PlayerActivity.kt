/*
 * Runs one playback screen from start to finish: it turns a staged launch payload into a resolved
 * request, picks a playback backend, drives it through a PlayerManager and keeps the overlays and
 * progress reports in step with it. A PlaybackSurfaceSession holds the state machines (startup,
 * lifecycle, failures, overlays, operations, request and report sessions) that nearly every method
 * consults before it acts on the view or the player. Any change to the request (another media
 * source, a track switch, new preferences, recovery or next-up) goes through one path: a resolve
 * guarded by an operation lease, then swapRequest, then startPlayback. A 500 ms tick, which runs
 * only while the activity is started, feeds progress into the skip pill, the next-up coordinator
 * and the health coordinator, and their actions are applied back here. Backend failures go first
 * to the route session, then to the failure machine or the health coordinator, and end in a
 * rebuild or the error panel.
 */
package com.quanebex.visink

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkReference
import com.quanebex.visink.core.artwork.ArtworkResolutionRequest
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.observability.AppLog
import com.quanebex.visink.core.observability.IncidentCategory
import com.quanebex.visink.core.observability.IncidentKind
import com.quanebex.visink.core.player.ActiveDownloadThroughputSampler
import com.quanebex.visink.core.player.HiddenSeekCoordinator
import com.quanebex.visink.core.player.HiddenSeekDirection
import com.quanebex.visink.core.player.PlaybackActiveSelection
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackBackendFailure
import com.quanebex.visink.core.player.PlaybackBackendFailureKind
import com.quanebex.visink.core.player.PlaybackBackendId
import com.quanebex.visink.core.player.PlaybackBackendRouteDecision
import com.quanebex.visink.core.player.PlaybackBackendRouteFacts
import com.quanebex.visink.core.player.PlaybackBackendRouteSession
import com.quanebex.visink.core.player.PlaybackBackendState
import com.quanebex.visink.core.player.PlaybackDeadline
import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackFailureAction
import com.quanebex.visink.core.player.PlaybackFailureClass
import com.quanebex.visink.core.player.PlaybackFailureEffect
import com.quanebex.visink.core.player.PlaybackHealthAction
import com.quanebex.visink.core.player.PlaybackHealthCoordinator
import com.quanebex.visink.core.player.PlaybackHealthPhase
import com.quanebex.visink.core.player.PlaybackHealthSample
import com.quanebex.visink.core.player.PlaybackLaunchModePolicy
import com.quanebex.visink.core.player.PlaybackLaunchPayload
import com.quanebex.visink.core.player.PlaybackLifecycleAction
import com.quanebex.visink.core.player.PlaybackLifecycleEffect
import com.quanebex.visink.core.player.PlaybackMarkerIdentity
import com.quanebex.visink.core.player.PlaybackMarkerRecord
import com.quanebex.visink.core.player.PlaybackMedia3CapabilityPolicy
import com.quanebex.visink.core.player.PlaybackNextUpAction
import com.quanebex.visink.core.player.PlaybackNextUpCoordinator
import com.quanebex.visink.core.player.PlaybackNextUpLaunch
import com.quanebex.visink.core.player.PlaybackNextUpPhase
import com.quanebex.visink.core.player.PlaybackNextUpPolicy
import com.quanebex.visink.core.player.PlaybackNextUpPresentation
import com.quanebex.visink.core.player.PlaybackOperationKind
import com.quanebex.visink.core.player.PlaybackOperationLease
import com.quanebex.visink.core.player.PlaybackOverlayAction
import com.quanebex.visink.core.player.PlaybackOverlayEffect
import com.quanebex.visink.core.player.PlaybackPanelTab
import com.quanebex.visink.core.player.PlaybackPreferenceApplyPolicy
import com.quanebex.visink.core.player.PlaybackPreferences
import com.quanebex.visink.core.player.PlaybackProgressFormatting
import com.quanebex.visink.core.player.PlaybackRateAction
import com.quanebex.visink.core.player.PlaybackRateCoordinator
import com.quanebex.visink.core.player.PlaybackRebuildInput
import com.quanebex.visink.core.player.PlaybackReportClock
import com.quanebex.visink.core.player.PlaybackReportCoordinator
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackRequestCapabilityFacts
import com.quanebex.visink.core.player.PlaybackReturnRefresh
import com.quanebex.visink.core.player.PlaybackRuntimeComposition
import com.quanebex.visink.core.player.PlaybackSelectionMemory
import com.quanebex.visink.core.player.PlaybackSelectionPolicy
import com.quanebex.visink.core.player.PlaybackSkipPresentation
import com.quanebex.visink.core.player.PlaybackSkippableSegmentKind
import com.quanebex.visink.core.player.PlaybackStartupAction
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import com.quanebex.visink.core.player.PlaybackSubtitleScalePolicy
import com.quanebex.visink.core.player.PlaybackSurfaceSession
import com.quanebex.visink.core.player.PlaybackThroughputFormatter
import com.quanebex.visink.core.player.PlaybackTrackSelectionAction
import com.quanebex.visink.core.player.PlaybackTrackSelectionCoordinator
import com.quanebex.visink.core.player.PlaybackTrackSelectionKind
import com.quanebex.visink.core.player.PlaybackTrackSelectionOperation
import com.quanebex.visink.core.player.PlaybackTrackSwitchPolicy
import com.quanebex.visink.core.player.PlayerBackend
import com.quanebex.visink.core.player.PlayerBackendListener
import com.quanebex.visink.core.player.PlayerManager
import com.quanebex.visink.core.player.PlayerMediaInfo
import com.quanebex.visink.core.player.PlayerStartPlan
import com.quanebex.visink.core.player.SettingsPersistenceResult
import com.quanebex.visink.core.player.StreamDecision
import com.quanebex.visink.core.player.withLocalMarkers
import com.quanebex.visink.data.LocalPlaybackMarkerStore
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.player.AndroidLibVlcAvailability
import com.quanebex.visink.ui.player.AndroidMedia3CapabilityProbe
import com.quanebex.visink.ui.player.AndroidPlayerViewOutput
import com.quanebex.visink.ui.player.LibVlcPlayerBackend
import com.quanebex.visink.ui.player.Media3DecoderPolicy
import com.quanebex.visink.ui.player.Media3PlaybackInfrastructure
import com.quanebex.visink.ui.player.Media3PlayerBackend
import com.quanebex.visink.ui.player.PlayerGlassPanel
import com.quanebex.visink.ui.player.PlayerMediaInfoOverlayView
import com.quanebex.visink.ui.player.UnifiedSubtitleRenderer
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts one playback: redeems the staged launch, routes it to a backend behind [PlayerManager],
 * reports progress, and runs the track panels, media info, skip pill, next-up and recovery.
 */
class PlayerActivity : AppCompatActivity() {
    /**
     * Chooses whether a panel row shows a disclosure chevron: None hides the arrow in
     * handlePanelRowFocus, and Navigate shows it.
     */
    enum class PanelRowDisclosure { None, Navigate }

    /**
     * When the application is not a VisInkApplication, a runtime is created from the application
     * context instead of the shared one.
     */
    internal val appRuntime: VisInkRuntime by lazy {
        (applicationContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(applicationContext)
    }
    /**
     * Supplies the load control and media source factory for every Media3 backend built in
     * createBackend, with a local instance as fallback.
     */
    private val media3Infrastructure by lazy {
        (application as? VisInkApplication)?.media3PlaybackInfrastructure ?: Media3PlaybackInfrastructure(applicationContext)
    }

    /**
     * Stays null when onCreate bails out early, and in that case surface, prefs, subtitles and
     * mediaInfo are never initialized; onDestroy and onBack test it before touching them.
     */
    private var playbackRuntime: PlaybackRuntimeComposition? = null
    /**
     * Set once in onCreate; holds every state machine that guards requests, leases, failures,
     * overlays and lifecycle for this screen.
     */
    private lateinit var surface: PlaybackSurfaceSession
    private lateinit var prefs: PlaybackPreferences
    private lateinit var subtitles: UnifiedSubtitleRenderer
    private lateinit var mediaInfo: PlayerMediaInfoOverlayView
    /**
     * Kept so that a retry with no request or player can run the initial start again from scratch.
     */
    private var launchPayload: PlaybackLaunchPayload? = null
    /**
     * True only when PlaybackLaunchModePolicy accepts the debug flag and intent action; passed to
     * the media info overlay and top bar text.
     */
    private var preview = false
    /**
     * Replaced on every startPlayback, releasing the old one first; null until the first request
     * has been accepted.
     */
    private var manager: PlayerManager? = null
    /**
     * Routing session of the request now playing; handleBackendFailure asks it whether to change
     * backend or ask the server to transcode.
     */
    private var route: PlaybackBackendRouteSession? = null
    /**
     * Report coordinator of the request now playing; finishReport clears it only if it is still
     * the same instance.
     */
    private var report: PlaybackReportCoordinator? = null
    /**
     * Lease of the initial start; the first Ready state clears its deadline and nulls it, so later
     * Ready states leave the deadline alone.
     */
    private var startupLease: PlaybackOperationLease? = null
    private val trackSelection = PlaybackTrackSelectionCoordinator()
    private val rates = PlaybackRateCoordinator()
    private val health = PlaybackHealthCoordinator()
    private val hiddenSeek = HiddenSeekCoordinator()
    private val throughput = ActiveDownloadThroughputSampler()
    /**
     * Running total of network bytes, written from the Media3 transfer callbacks and read by the
     * tick, which is why it is atomic rather than a plain Long.
     */
    private val downloadedBytes = AtomicLong()
    /**
     * Rebuilt for each request in loadFeatures; an async lookup checks it by identity so that a
     * stale coordinator's result is dropped.
     */
    private var nextUp: PlaybackNextUpCoordinator? = null
    /**
     * Intro, outro and chapter data of the current item; reset to empty for each request, and left
     * empty if the fetch fails.
     */
    private var enhancements = PlaybackEnhancements()
    /**
     * Intro and outro positions the user marked by hand for this title, merged with enhancements
     * on every tick.
     */
    private var markers: PlaybackMarkerRecord? = null
    /**
     * Each segment kind is auto-skipped at most once per request, because add returns false on the
     * second try; cleared in loadFeatures.
     */
    private val autoSkipped = mutableSetOf<PlaybackSkippableSegmentKind>()
    /**
     * Segment under the playhead on the last tick; while it is non-null, center or enter skips the
     * segment instead of toggling play.
     */
    private var skip: PlaybackSkipPresentation? = null
    private val markerStore by lazy { LocalPlaybackMarkerStore.inFilesDir(filesDir) }
    /**
     * Pending auto-hide of the on-screen controls; cancelled and replaced by each showOsd.
     */
    private var osdJob: Job? = null
    private var statusJob: Job? = null
    /**
     * Zero stands for "no tick yet", so the first tick reports an elapsed time of 0 rather than
     * the whole clock value.
     */
    private var lastTickAtMs = 0L
    /**
     * Time of the last hidden-seek step, used to space out steps while a D-pad key is held.
     */
    private var lastSeekTickAtMs = 0L

    /**
     * All views are resolved lazily, so none may be read before setContentView in onCreate.
     */
    private val playerView by lazy { findViewById<PlayerView>(R.id.player_view) }
    /**
     * Attached as video output to each new PlayerManager in startPlayback.
     */
    private val videoOutput by lazy { AndroidPlayerViewOutput(playerView) }
    private val topBar by lazy { findViewById<View>(R.id.player_top_bar) }
    private val titleView by lazy { findViewById<TextView>(R.id.player_title) }
    private val subtitleLine by lazy { findViewById<TextView>(R.id.player_subtitle) }
    private val ratingBadge by lazy { findViewById<TextView>(R.id.player_rating_badge) }
    private val streamBadge by lazy { findViewById<TextView>(R.id.player_stream_badge) }
    private val backendBadge by lazy { findViewById<TextView>(R.id.player_feature_backend_badge) }
    private val controlBar by lazy { findViewById<View>(R.id.player_control_bar) }
    private val scrubber by lazy { findViewById<SeekBar>(R.id.player_scrubber) }
    private val positionLabel by lazy { findViewById<TextView>(R.id.player_position_label) }
    private val remainingLabel by lazy { findViewById<TextView>(R.id.player_remaining_label) }
    private val speedLabel by lazy { findViewById<TextView>(R.id.player_download_speed) }
    private val playButton by lazy { findViewById<View>(R.id.player_play_pause) }
    private val panelCard by lazy { findViewById<PlayerGlassPanel>(R.id.player_panel_card) }
    private val panelTitle by lazy { findViewById<TextView>(R.id.player_panel_title) }
    /**
     * Emptied and filled again on every renderPanel; rows are inflated through addRow.
     */
    private val panelRows by lazy { findViewById<LinearLayout>(R.id.player_panel_rows) }
    private val nextUpCard by lazy { findViewById<View>(R.id.player_nextup_card) }
    private val nextUpTitle by lazy { findViewById<TextView>(R.id.player_nextup_title) }
    private val nextUpSynopsis by lazy { findViewById<TextView>(R.id.player_nextup_synopsis) }
    private val nextUpCountdown by lazy { findViewById<TextView>(R.id.player_nextup_countdown) }
    private val nextUpPlay by lazy { findViewById<View>(R.id.player_nextup_play) }
    private val skipPill by lazy { findViewById<TextView>(R.id.player_skip_pill) }
    private val errorPanel by lazy { findViewById<View>(R.id.player_error_panel) }
    private val errorMessage by lazy { findViewById<TextView>(R.id.player_error_message) }
    private val errorDetail by lazy { findViewById<TextView>(R.id.player_error_detail) }
    private val errorRetry by lazy { findViewById<View>(R.id.player_error_retry) }
    private val statusView by lazy { findViewById<TextView>(R.id.player_status) }
    private val bufferingView by lazy { findViewById<ProgressBar>(R.id.player_buffering) }

    /**
     * Counts only bytes; start, init and end callbacks do nothing. Only the Media3 media source
     * factory is handed this listener.
     */
    private val transferListener = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            // Bytes not read over the network are skipped, so the speed label reflects downloads
            // only.
            if (isNetwork) downloadedBytes.addAndGet(bytesTransferred.toLong())
        }
    }

    /**
     * Installed on every new PlayerManager; turns backend events into UI, report, health and
     * next-up updates.
     */
    private val backendListener = object : PlayerBackendListener {
        override fun onIsPlayingChanged(isPlaying: Boolean, playWhenReady: Boolean) {
            playButton.isActivated = isPlaying
            val coordinator = report ?: return
            // A stop with playWhenReady still true (buffering) is not reported as a pause; only a
            // real user pause reaches the report.
            if (isPlaying) {
                coordinator.resume()
            } else if (!playWhenReady) {
                // Position is read before the coroutine starts, so the pause is reported where it
                // happened, not where the player is later.
                val positionMs = currentPositionMs()
                lifecycleScope.launch { reportSafely { coordinator.pause(positionMs) } }
            }
        }

        override fun onStateChanged(state: PlaybackBackendState) {
            bufferingView.isVisible = state == PlaybackBackendState.Buffering
            // Ready ends any recovery that was waiting for it and cancels the startup timeout of
            // the initial start.
            if (state == PlaybackBackendState.Ready) {
                health.completeRecoveryWhenReady()
                startupLease?.let(surface.operations::clearDeadline)
                startupLease = null
            }
            // End of stream hands over to next-up or closes the player through onNaturalEnd.
            if (state == PlaybackBackendState.Ended) onNaturalEnd()
        }

        override fun onTracksChanged() {
            // Track rows are rebuilt only while a panel is open; a closed panel is rendered fresh
            // when it next opens.
            if (surface.overlays.state.isPanelVisible) renderOverlays()
        }

        override fun onFailure(failure: PlaybackBackendFailure) = handleBackendFailure(failure)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any lazy view property is read.
        setContentView(R.layout.activity_player)
        // With no playback runtime the session is treated as expired; everything else stays
        // uninitialized.
        val runtime = appRuntime.currentPlaybackRuntime() ?: return expireSession()
        @Suppress("DEPRECATION")
        val payload = intent.getSerializableExtra(EXTRA_LAUNCH_PAYLOAD) as? PlaybackLaunchPayload ?: return finish()
        playbackRuntime = runtime
        launchPayload = payload
        preview = PlaybackLaunchModePolicy.isPreview(BuildConfig.DEBUG, intent.action)
        // Report failures are routed through a logger bound to this activity; the session also
        // uses the shared preference store.
        surface = runtime.makeSurfaceSession(PlaybackReportFailureLogger(this), appRuntime.playbackPreferences)
        // Preferences are sanitized on every load and save, so later code can use their values as
        // they are.
        prefs = appRuntime.playbackPreferences.load().sanitized()
        // The renderer pulls its clock from the current manager, and reads 0 while there is none.
        subtitles = UnifiedSubtitleRenderer(findViewById<SubtitleView>(R.id.player_subtitle_view)) { currentPositionMs() }
        mediaInfo = PlayerMediaInfoOverlayView(findViewById(R.id.player_media_info_overlay))
        bindControls()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
        // The startup machine must see BeginLaunch before beginInitialStart sends BeginResolve.
        surface.startup.send(PlaybackStartupAction.BeginLaunch(payload))
        beginInitialStart(payload)
        // repeatOnLifecycle cancels the loop on stop and starts it again on start, so ticks run
        // every TICK_INTERVAL_MS only while visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    onTick()
                    delay(TICK_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Does nothing on the first start, because the manager is created only after the async
     * resolve; it acts only when the lifecycle machine holds a pending start plan.
     */
    override fun onStart() {
        super.onStart()
        val playerManager = manager ?: return
        if (surface.lifecycle.state.pendingStartPlan == null) return
        // The lifecycle machine turns the live position into a plan, which may hold a different
        // position and play state from the ones it stored.
        val plan = startPlan(playerManager.currentPositionMs)
        playerManager.seekTo(plan.positionMs)
        if (plan.playWhenReady) playerManager.play() else playerManager.pause()
        // Brings back the subtitle clock that onStop halted.
        subtitles.startAutoTick()
        showOsd()
    }

    override fun onStop() {
        super.onStop()
        val playerManager = manager ?: return
        // A finishing activity records no background entry; onDestroy reports the stop instead.
        if (isFinishing) return
        // Records the position before pausing, for use by the plan in the next onStart.
        surface.lifecycle.send(PlaybackLifecycleAction.EnterBackground(playerManager.currentPositionMs))
        playerManager.pause()
        subtitles.stopAutoTick()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips teardown when onCreate bailed out, since lateinit fields were never set.
        if (playbackRuntime == null) return
        // Sends the final stop report before the manager is released, while the position can still
        // be read.
        report?.let { finishReport(it, currentPositionMs()) }
        manager?.release()
        manager = null
        subtitles.release()
        trackSelection.close()
        health.detachSession()
        // Invalidates every lease, so resolves still in flight can no longer publish into a
        // destroyed screen.
        surface.operations.invalidate()
    }

    /**
     * Player shortcuts get the key first; unhandled keys go to the normal view dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = handlePlayerKey(event) || super.dispatchKeyEvent(event)

    /**
     * Does nothing if the lease is no longer owned or its deadline was cleared, for example after
     * the first Ready state.
     */
    internal fun showPlaybackStartupTimeout(operation: PlaybackOperationLease) {
        if (!surface.operations.owns(operation) || surface.operations.deadlineFor(operation) == null) return
        // Invalidating the lease makes a late resolve fail its publish, so no player is started
        // after the timeout error is shown.
        surface.operations.invalidate(operation)
        surface.startup.send(PlaybackStartupAction.StartupTimedOut(requestAvailable = surface.request.current() != null))
        val effect = surface.failures.send(PlaybackFailureAction.StartupTimedOut)
        // Falls back to Network when the failure machine does not answer with FailurePresented.
        showError((effect as? PlaybackFailureEffect.FailurePresented)?.failureClass ?: PlaybackFailureClass.Network)
    }

    /**
     * Single sink for errors from report calls, used by reportSafely.
     */
    internal fun logPlaybackReportFailure(error: Throwable) {
        AppLog.error(
            TAG,
            "Playback report failed",
            error,
            incidentKind = IncidentKind.Playback,
            category = IncidentCategory.Playback,
        )
    }

    /**
     * Keeps the current position and resumes playing on the chosen source; the selection is
     * remembered only after the new request has been swapped in.
     */
    internal fun rebuildPlaybackForMediaSource(mediaSource: String) {
        val current = surface.request.current() ?: return
        val positionMs = currentPositionMs()
        // The primary overlay is closed first, so the panel is not rebuilt against the request
        // being replaced.
        surface.overlays.send(PlaybackOverlayAction.ClosePrimary)
        renderOverlays()
        val input = PlaybackRebuildInput.MediaSource(current, mediaSource, positionMs, prefs.toPlaybackResolvePreferences())
        rebuild(PlaybackOperationKind.MediaSource, input, PlayerStartPlan(positionMs, true)) { swapped ->
            if (swapped) surface.request.current()?.let(::rememberSelection)
        }
    }

    /**
     * Applies focused or normal colors to a panel row; addRow calls it once unfocused, and
     * PlayerFocusChangeListener calls it with the same views on focus changes.
     */
    internal fun handlePanelRowFocus(
        arrowIcon: ImageView,
        expanded: Boolean,
        disclosure: PanelRowDisclosure,
        rowIcon: ImageView,
        titleView: TextView,
        subtitleView: TextView,
        valueView: TextView,
        row: View,
        hasFocus: Boolean,
    ) {
        val primary = getColor(if (hasFocus) R.color.player_panel_row_text_focused else R.color.player_panel_row_text)
        val secondary = getColor(if (hasFocus) R.color.player_panel_row_sub_focused else R.color.player_panel_row_sub)
        row.isActivated = hasFocus
        titleView.setTextColor(primary)
        valueView.setTextColor(primary)
        subtitleView.setTextColor(secondary)
        rowIcon.imageTintList = ColorStateList.valueOf(primary)
        // The arrow shows only for Navigate rows; expanded picks a down chevron, otherwise a right
        // chevron.
        arrowIcon.isVisible = disclosure != PanelRowDisclosure.None
        arrowIcon.setImageResource(if (expanded) R.drawable.ic_player_panel_chevron_down else R.drawable.ic_player_panel_chevron_right)
        arrowIcon.imageTintList = ColorStateList.valueOf(secondary)
    }

    /**
     * Also called by retry when no request or player exists yet; each call starts a new deadline
     * and lease.
     */
    private fun beginInitialStart(payload: PlaybackLaunchPayload) {
        val runtime = playbackRuntime ?: return
        // The deadline uses the elapsed realtime clock, so changes to the wall clock do not move
        // the timeout.
        val deadline = PlaybackDeadline.start(clockMillis = ElapsedRealtimeClock)
        val lease = surface.operations.begin(PlaybackOperationKind.InitialStart, deadline)
        startupLease = lease
        surface.failures.send(PlaybackFailureAction.BeginOperation(PlaybackOperationKind.InitialStart))
        // Armed in its own coroutine so the timeout can fire while the resolve below is still
        // suspended.
        lifecycleScope.launch { armPlaybackDeadline(deadline, lease) }
        surface.startup.send(PlaybackStartupAction.BeginResolve)
        lifecycleScope.launch {
            val request = resolving { runtime.obtainLaunch(payload) }
            if (request == null) {
                surface.startup.send(PlaybackStartupAction.InitialResolveFailed)
                // A failure is shown only if the lease is still owned; after a timeout the timeout
                // error is already on screen.
                if (surface.operations.owns(lease)) presentFailure(PlaybackFailureClass.Network)
                return@launch
            }
            // publish runs the block only while the lease is owned, so a timed-out or superseded
            // start cannot attach its request.
            val accepted = surface.operations.publish(lease) {
                surface.request.attach(request)
                surface.startup.send(PlaybackStartupAction.RequestAccepted)
            }
            // Completed whether or not the publish was accepted; playback starts only when it was.
            surface.operations.complete(lease)
            if (accepted) startPlayback(request)
        }
    }

    /**
     * Builds a fresh player for the request; the order of steps matters because each later one
     * reads state set by an earlier one.
     */
    private fun startPlayback(request: PlaybackRequest) {
        // Uses the lifecycle plan rather than the raw start position, so a plan scheduled by
        // swapRequest takes over.
        val plan = startPlan(request.startPositionMs)
        val facts = PlaybackRequestCapabilityFacts.from(request)
        val routeSession = PlaybackBackendRouteSession(
            PlaybackBackendRouteFacts(
                deliveryMode = request.decision,
                mediaClass = facts.mediaClass,
                media3Capability = PlaybackMedia3CapabilityPolicy.evaluate(
                    facts,
                    AndroidMedia3CapabilityProbe(appRuntime.playbackDeviceCapabilitiesProvider),
                ),
                libVlcAvailable = AndroidLibVlcAvailability.isAvailable(),
            ),
        )
        route = routeSession
        // Anything other than UseBackend from the route session falls back to Media3.
        val backendId = (routeSession.start() as? PlaybackBackendRouteDecision.UseBackend)?.backendId ?: PlaybackBackendId.Media3
        // Any previous player is released before the new backend is created.
        manager?.release()
        val playerManager = PlayerManager(createBackend(backendId, request))
        manager = playerManager
        playerManager.setListener(backendListener)
        playerManager.attachVideoOutput(videoOutput)
        // The chosen rate carries over from the previous player.
        playerManager.setPlaybackRate(rates.playbackRate)
        playerManager.seekTo(plan.positionMs)
        if (plan.playWhenReady) playerManager.play() else playerManager.pause()
        val context = request.launchContext
        // Track indexes must be synchronized before loadSidecarSubtitle, which reads
        // subtitleTrackIndex.
        trackSelection.synchronize(
            request.audioTracks,
            request.subtitleTracks,
            context?.audioStreamIndex,
            context?.preferredAudioLanguage,
            context?.subtitleStreamIndex,
            context?.preferredSubtitleLanguage,
        )
        loadSidecarSubtitle(request)
        bindTopBar(request, playerManager.backendId)
        // Reporting starts with the same plan the player was started with.
        attachReport(request, plan)
        loadFeatures(request)
        // Throughput sampling starts again for the new player; the byte counter itself keeps
        // growing.
        throughput.reset()
        // The health coordinator measures stalls from this time and start position.
        health.onSessionStarted(SystemClock.elapsedRealtime(), plan.positionMs)
        showOsd()
    }

    /** libVLC is built only when routing chose it, which needs [AndroidLibVlcAvailability] to say yes. */
    private fun createBackend(backendId: PlaybackBackendId, request: PlaybackRequest): PlayerBackend {
        if (backendId == PlaybackBackendId.LibVlc) {
            // libVLC opens its source through the application's libVLC infrastructure, and the
            // hardware decode preference is passed on.
            val source = (application as VisInkApplication).libVlcPlaybackInfrastructure.open(request)
            return LibVlcPlayerBackend(this, source, prefs.hardwareDecodeEnabled)
        }
        // The renderers factory follows the hardware decode preference; the media source factory
        // gets the runtime scope, the request and the byte counter listener.
        val exoPlayer = ExoPlayer.Builder(this, Media3DecoderPolicy.createProductionRenderersFactory(this, prefs.hardwareDecodeEnabled))
            .setLoadControl(media3Infrastructure.createLoadControl())
            .setMediaSourceFactory(media3Infrastructure.createMediaSourceFactory(checkNotNull(playbackRuntime).scope, request, transferListener))
            .build()
        // Plays the handoff stream URL of the request as a single media item.
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(request.handoffStreamUrl())))
        // Prepared before being wrapped, so loading starts as soon as the backend exists.
        exoPlayer.prepare()
        return Media3PlayerBackend(exoPlayer)
    }

    /**
     * Relies on PrepareStart always answering StartPrepared; any other effect would throw a
     * ClassCastException here.
     */
    private fun startPlan(positionMs: Long): PlayerStartPlan =
        (surface.lifecycle.send(PlaybackLifecycleAction.PrepareStart(positionMs)) as PlaybackLifecycleEffect.StartPrepared).plan

    /**
     * attach hands back the coordinator for this request, and wasCreated says whether it was made
     * just now.
     */
    private fun attachReport(request: PlaybackRequest, plan: PlayerStartPlan) {
        val attachment = surface.reportSessions.attach(request)
        val coordinator = attachment.coordinator
        report = coordinator
        lifecycleScope.launch {
            reportSafely {
                // A newly created coordinator first recovers any earlier report for the session,
                // then starts.
                if (attachment.wasCreated) recoverPlaybackReport(attachment)
                // Starts paused when the plan does not auto-play; the lambda gives the live
                // position and paused state at each report.
                coordinator.start(plan.positionMs, !plan.playWhenReady, lifecycleScope) {
                    PlaybackReportClock(currentPositionMs(), manager?.isPlaying != true)
                }
            }
        }
    }

    /**
     * The stop is sent without blocking, so callers on the main thread can finish or swap at once.
     */
    private fun finishReport(coordinator: PlaybackReportCoordinator, positionMs: Long) {
        coordinator.stoppedNonBlocking(positionMs)
        surface.reportSessions.detach(coordinator)
        // An identity check, so a coordinator that has already been replaced does not clear the
        // newer one.
        if (report === coordinator) report = null
    }

    /**
     * Report errors are logged and never interrupt playback; cancellation is rethrown so lifecycle
     * cancellation still stops the coroutine.
     */
    private suspend fun reportSafely(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logPlaybackReportFailure(error)
        }
    }

    /** Runs a resolve; an expired session leaves the player, any other failure gives null. */
    private suspend fun <T : Any> resolving(block: suspend () -> T?): T? = try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not logged as a failed resolve.
        throw error
    } catch (error: PlaybackAuthenticationRequiredException) {
        expireSession()
        null
    } catch (error: Exception) {
        AppLog.error(TAG, "Playback resolve failed", error, incidentKind = IncidentKind.Playback, category = IncidentCategory.Playback)
        null
    }

    /**
     * Shared path for source change, recovery, track switch and preference change: resolve,
     * publish under a lease, then call after with whether the swap happened.
     */
    private fun rebuild(
        kind: PlaybackOperationKind,
        input: PlaybackRebuildInput,
        plan: PlayerStartPlan,
        after: (Boolean) -> Unit = {},
    ) {
        val runtime = playbackRuntime ?: return
        // The request captured here is the one swapRequest later compares against before it
        // replaces anything.
        val current = surface.request.current() ?: return
        val lease = surface.operations.begin(kind)
        surface.failures.send(PlaybackFailureAction.BeginOperation(kind))
        lifecycleScope.launch {
            val next = resolving { runtime.requests.resolve(input) }
            // The swap runs only if a request came back and the lease is still owned at publish
            // time.
            val swapped = next != null && surface.operations.publish(lease) { swapRequest(current, next, plan) }
            surface.operations.complete(lease)
            // A resolve failure is shown only while the lease is still owned, so a superseded
            // operation fails without a message.
            if (next == null && surface.operations.owns(lease)) presentFailure(PlaybackFailureClass.Network)
            // Called in every case, including failure, so callers can undo pending state.
            after(swapped)
        }
    }

    private fun swapRequest(current: PlaybackRequest, next: PlaybackRequest, plan: PlayerStartPlan) {
        // replace succeeds only while current is still the attached request; if another swap won
        // first, nothing happens.
        if (!surface.request.replace(current, next)) return
        report?.let { finishReport(it, currentPositionMs()) }
        // Schedules the restart plan so the startPlan call inside startPlayback returns this
        // position and play state.
        surface.lifecycle.send(PlaybackLifecycleAction.ScheduleRestart(plan))
        startPlayback(next)
    }

    /**
     * Tries three things in turn: another backend from the route session, a server transcode
     * retry, then the health coordinator.
     */
    private fun handleBackendFailure(failure: PlaybackBackendFailure) {
        val request = surface.request.current() ?: return
        val playerManager = manager ?: return
        when (val decision = route?.recover(failure)) {
            is PlaybackBackendRouteDecision.UseBackend -> {
                // The backend is swapped inside the same manager from a snapshot of its state,
                // keeping the listener and video output.
                playerManager.replaceBackend(playerManager.snapshot()) { createBackend(decision.backendId, request) }
                backendBadge.text = playerManager.backendId.wireName
            }
            is PlaybackBackendRouteDecision.RequestServerTranscode -> {
                // Passes the delivery mode, whether transcoding was already forced and the
                // diagnostic code, so the failure machine can pick a stronger plan.
                val action = PlaybackFailureAction.BackendFailed(
                    request.decision,
                    request.launchContext?.forceTranscoding == true,
                    PlaybackFailureClass.Backend,
                    failure.diagnosticCode,
                )
                when (val effect = surface.failures.send(action)) {
                    is PlaybackFailureEffect.AutomaticRetry -> {
                        // Retries at the position where it failed, with the transcode flags the
                        // failure machine chose.
                        val positionMs = playerManager.currentPositionMs
                        val input = PlaybackRebuildInput.Recovery(
                            request,
                            positionMs,
                            prefs.toPlaybackResolvePreferences(),
                            activeSelection(request),
                            forceTranscoding = effect.plan.forceTranscoding,
                            forceVideoEncoding = effect.plan.forceVideoEncoding,
                        )
                        rebuild(PlaybackOperationKind.Recovery, input, PlayerStartPlan(positionMs, true))
                    }
                    is PlaybackFailureEffect.FailurePresented -> showError(effect.failureClass)
                    else -> Unit
                }
            }
            else -> {
                // When the health coordinator offers no action, the backend failure kind is mapped
                // straight to a failure class.
                val action = health.onBackendFailure(SystemClock.elapsedRealtime(), playerManager.currentPositionMs)
                if (action != null) handleHealth(action) else presentFailure(failure.kind.failureClass())
            }
        }
    }

    /**
     * Applies one health decision; null does nothing.
     */
    private fun handleHealth(action: PlaybackHealthAction?) {
        when (action) {
            is PlaybackHealthAction.RecoverSameMode -> {
                val current = surface.request.current() ?: return
                val lease = action.lease
                val input = PlaybackRebuildInput.Recovery(
                    current,
                    lease.resumePositionMs,
                    prefs.toPlaybackResolvePreferences(),
                    activeSelection(current),
                    forceTranscoding = false,
                )
                // A swap waits for Ready to finish the recovery; a failed resolve reports failure
                // and applies whatever the coordinator returns next, which may be another recovery
                // or the terminal error.
                rebuild(PlaybackOperationKind.Recovery, input, PlayerStartPlan(lease.resumePositionMs, true)) { swapped ->
                    if (swapped) health.markRecoveryAwaitingReady(lease.generation) else handleHealth(health.completeRecovery(lease.generation, false))
                }
            }
            is PlaybackHealthAction.ShowTerminalError -> presentFailure(PlaybackFailureClass.Backend)
            null -> Unit
        }
    }

    /**
     * The failure machine may show a different class; without FailurePresented the requested class
     * is shown.
     */
    private fun presentFailure(failureClass: PlaybackFailureClass) {
        val effect = surface.failures.send(PlaybackFailureAction.PresentFailure(failureClass))
        showError((effect as? PlaybackFailureEffect.FailurePresented)?.failureClass ?: failureClass)
    }

    private fun showError(failureClass: PlaybackFailureClass) {
        bufferingView.isVisible = false
        errorPanel.isVisible = true
        errorMessage.text = getString(R.string.player_status_error, failureClass.name)
        // The detail line shows the first fallback failure detail, or is blank when there is none.
        errorDetail.text = surface.failures.state.firstFallbackFailureDetail.orEmpty()
        // Focus moves to retry so a D-pad user can act on the error right away.
        errorRetry.requestFocus()
    }

    private fun retry() {
        // Only acts when the failure machine accepts the retry; a repeated press while one is
        // running is ignored.
        if (surface.failures.send(PlaybackFailureAction.BeginRetry) != PlaybackFailureEffect.RetryStarted) return
        errorPanel.isVisible = false
        val current = surface.request.current()
        // With no request or player yet, the initial start runs again from the saved payload.
        if (current == null || manager == null) {
            launchPayload?.let(::beginInitialStart)
            return
        }
        // Tells the health coordinator that the recovery below was started by the user.
        health.prepareManualRetry()
        val positionMs = currentPositionMs()
        val input = PlaybackRebuildInput.Recovery(current, positionMs, prefs.toPlaybackResolvePreferences(), activeSelection(current), forceTranscoding = false)
        // CompleteRetry is sent whether the rebuild swapped or failed.
        rebuild(PlaybackOperationKind.Recovery, input, PlayerStartPlan(positionMs, true)) {
            surface.failures.send(PlaybackFailureAction.CompleteRetry)
        }
    }

    /**
     * The report is finished before next-up runs, so an advance starts a fresh report.
     */
    private fun onNaturalEnd() {
        report?.let { finishReport(it, currentPositionMs()) }
        // With no next-up coordinator the screen closes.
        val coordinator = nextUp ?: return finishPlayback()
        handleNextUp(coordinator.onNaturalEnd(currentPositionMs())?.action)
    }

    /**
     * Turns next-up coordinator actions into UI changes; WaitForCandidate and null leave
     * everything as it is.
     */
    private fun handleNextUp(action: PlaybackNextUpAction?) {
        when (action) {
            is PlaybackNextUpAction.Render -> renderNextUp(action.presentation)
            PlaybackNextUpAction.Hide -> nextUpCard.isVisible = false
            is PlaybackNextUpAction.Advance -> advanceTo(action.launch)
            // An end that the coordinator treats as too early is rebuilt from position 0 with the
            // current selection.
            PlaybackNextUpAction.RecoverEarlyEnd -> surface.request.current()?.let { current ->
                val input = PlaybackRebuildInput.Recovery(current, 0L, prefs.toPlaybackResolvePreferences(), activeSelection(current), forceTranscoding = false)
                rebuild(PlaybackOperationKind.Recovery, input, PlayerStartPlan(0L, true))
            }
            PlaybackNextUpAction.FinishPlayer -> finishPlayback()
            PlaybackNextUpAction.WaitForCandidate, null -> Unit
        }
    }

    private fun renderNextUp(presentation: PlaybackNextUpPresentation) {
        // Read before the card is shown, so focus is taken only on the first render and countdown
        // updates on later ticks do not steal it.
        val wasVisible = nextUpCard.isVisible
        nextUpCard.isVisible = true
        nextUpTitle.text = presentation.item.title
        // Falls back to the overview when the episode subtitle is blank.
        nextUpSynopsis.text = presentation.item.subtitle.ifBlank { presentation.item.overview }
        // The countdown is blank when the card does not advance on its own.
        nextUpCountdown.text = if (presentation.autoAdvances) {
            getString(R.string.player_next_up_countdown, presentation.remainingSeconds)
        } else {
            ""
        }
        if (!wasVisible) nextUpPlay.requestFocus()
    }

    /**
     * Resolves the next episode under a NextUp lease; the coordinator is told the outcome with the
     * generation of this launch.
     */
    private fun advanceTo(launch: PlaybackNextUpLaunch) {
        val runtime = playbackRuntime ?: return
        val coordinator = nextUp ?: return
        val current = surface.request.current() ?: return
        val lease = surface.operations.begin(PlaybackOperationKind.NextUp)
        lifecycleScope.launch {
            val next = resolving {
                // Gives null if the episode fetch returns null, which counts as a failed advance.
                runtime.fetchEpisode(launch.item.id)?.let { episode ->
                    runtime.resolveNextUp(PlaybackRebuildInput.NextUp(episode, prefs.toPlaybackResolvePreferences()))
                }
            }
            val swapped = next != null && surface.operations.publish(lease) {
                // Starts the next episode at its own start position and plays it.
                swapRequest(current, next, PlayerStartPlan(next.startPositionMs, true))
            }
            surface.operations.complete(lease)
            // Only the status line reports a failure; completeAdvance decides what comes next.
            if (!swapped) showStatus(getString(R.string.player_status_next_up_failed))
            handleNextUp(coordinator.completeAdvance(launch.generation, swapped))
        }
    }

    /**
     * Resets per-request extras, then loads markers, enhancements and a next-up candidate in the
     * background.
     */
    private fun loadFeatures(request: PlaybackRequest) {
        val runtime = playbackRuntime ?: return
        val coordinator = PlaybackNextUpCoordinator(request.itemId, prefs.autoPlayNext)
        nextUp = coordinator
        nextUpCard.isVisible = false
        enhancements = PlaybackEnhancements()
        autoSkipped.clear()
        lifecycleScope.launch {
            markers = markerStore.load(markerKey(request))
            // A failed fetch keeps the empty enhancements set above.
            runCatching { runtime.fetchEnhancements(request.itemId) }.getOrNull()?.let { enhancements = it }
            // Stops if the coordinator refuses a lookup.
            if (!coordinator.beginCandidateLookup()) return@launch
            // A candidate from the launch context wins; otherwise the series next-up is fetched,
            // and a failure gives a null candidate.
            val candidate = PlaybackNextUpPolicy.candidateFromLaunchContext(request.itemId, request.launchContext)
                ?: request.seriesId?.let { seriesId -> runCatching { runtime.fetchNextUp(seriesId) }.getOrNull() }
            // Dropped if a newer request has replaced the coordinator during the lookup.
            if (nextUp === coordinator) handleNextUp(coordinator.resolveCandidate(candidate))
        }
    }

    /**
     * Runs every TICK_INTERVAL_MS while started and does nothing without a player.
     */
    private fun onTick() {
        val playerManager = manager ?: return
        val now = SystemClock.elapsedRealtime()
        // Example: ticks at 10000 and 10500 ms give elapsedMs 500; the first tick gives 0.
        val elapsedMs = if (lastTickAtMs == 0L) 0L else now - lastTickAtMs
        lastTickAtMs = now
        val positionMs = playerManager.currentPositionMs
        // An unknown duration counts as 0 for the scrubber, remaining time and next-up.
        val durationMs = playerManager.durationMs ?: 0L
        val bytesPerSecond = throughput.sample(downloadedBytes.get(), now)
        // SeekBar takes Int, so values are capped at Int.MAX_VALUE milliseconds.
        scrubber.max = durationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        scrubber.progress = positionMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        positionLabel.text = PlaybackProgressFormatting.clockMilliseconds(positionMs)
        // Clamped at 0, so a position past the duration shows nothing left.
        remainingLabel.text = PlaybackProgressFormatting.remainingMilliseconds((durationMs - positionMs).coerceAtLeast(0L))
        // The speed label keeps its last text whenever the formatter returns null.
        PlaybackThroughputFormatter.format(bytesPerSecond)?.let { speedLabel.text = it }
        // Local user markers are merged into the server segments before skip and next-up use them.
        val segments = enhancements.withLocalMarkers(markers, durationMs)
        updateSkip(segments, positionMs)
        val phase = healthPhase(playerManager)
        nextUp?.let { coordinator ->
            val outro = segments.outro
            handleNextUp(
                coordinator.onPlaybackProgress(durationMs, positionMs, PlaybackNextUpPhase.valueOf(phase.name), outro?.startMs, outro?.userMarked == true),
            )
            handleNextUp(coordinator.onTick(elapsedMs))
        }
        // Tells the health coordinator whether the error panel is showing.
        handleHealth(health.onSample(PlaybackHealthSample(now, phase, positionMs, bytesPerSecond, true, errorPanel.isVisible)))
    }

    /**
     * Checks run in order: Ended first, then playing, then a user pause (even when idle), then
     * Idle; anything else counts as buffering.
     */
    private fun healthPhase(playerManager: PlayerManager): PlaybackHealthPhase = when {
        playerManager.state == PlaybackBackendState.Ended -> PlaybackHealthPhase.Ended
        playerManager.isPlaying -> PlaybackHealthPhase.Playing
        !playerManager.playWhenReady -> PlaybackHealthPhase.Paused
        playerManager.state == PlaybackBackendState.Idle -> PlaybackHealthPhase.Idle
        else -> PlaybackHealthPhase.Buffering
    }

    /**
     * Finds the segment under the playhead and updates the skip pill; if auto-skip is on, it skips
     * once per kind.
     */
    private fun updateSkip(segments: PlaybackEnhancements, positionMs: Long) {
        // Segments are half-open: start counts as inside, end does not.
        val intro = segments.intro?.takeIf { positionMs >= it.startMs && positionMs < it.endMs }
        val outro = segments.outro?.takeIf { positionMs >= it.startMs && positionMs < it.endMs }
        // Intro wins when both match. Example: intro 60000 to 90000 ms at position 75000 gives
        // target 90000 and 15000 ms left.
        val presentation = intro?.let { PlaybackSkipPresentation(PlaybackSkippableSegmentKind.Intro, it.endMs, it.endMs - positionMs) }
            ?: outro?.let { PlaybackSkipPresentation(PlaybackSkippableSegmentKind.Outro, it.endMs, it.endMs - positionMs) }
        skip = presentation
        skipPill.isVisible = presentation != null
        if (presentation == null) return
        val isIntro = presentation.kind == PlaybackSkippableSegmentKind.Intro
        skipPill.setText(if (isIntro) R.string.player_skip_intro_pill else R.string.player_skip_outro_pill)
        // add only succeeds on the first time for each kind, so a user who seeks back into the
        // intro is not skipped again.
        if ((if (isIntro) prefs.skipIntro else prefs.skipOutro) && autoSkipped.add(presentation.kind)) applySkip()
    }

    private fun applySkip() {
        // skip is cleared before seeking so a key press on the same tick cannot apply it twice.
        val presentation = skip ?: return
        skip = null
        skipPill.isVisible = false
        // Goes through seekTo so health and the report also learn about the jump.
        seekTo(presentation.targetPositionMs)
        if (presentation.kind == PlaybackSkippableSegmentKind.Intro) showStatus(getString(R.string.player_status_intro_skipped))
    }

    /**
     * Every user seek updates health and flushes the report with the new position and paused
     * state.
     */
    private fun seekTo(positionMs: Long) {
        val playerManager = manager ?: return
        playerManager.seekTo(positionMs)
        health.onUserSeek(SystemClock.elapsedRealtime(), positionMs)
        val paused = !playerManager.playWhenReady
        report?.let { coordinator -> lifecycleScope.launch { reportSafely { coordinator.flush(positionMs, paused) } } }
    }

    private fun loadSidecarSubtitle(request: PlaybackRequest) {
        // Cleared first so cues from the previous track or request vanish even when nothing new is
        // loaded.
        subtitles.clear()
        val track = request.subtitleTracks.getOrNull(trackSelection.subtitleTrackIndex) ?: return
        // Only automatic-delivery tracks not embedded in the container are fetched and rendered
        // here.
        if (track.deliveryPreference != PlaybackSubtitleDeliveryPreference.Automatic || track.isContainerEmbedded) return
        lifecycleScope.launch {
            // The fetch runs on the IO dispatcher; null content leaves subtitles cleared.
            val content = withContext(Dispatchers.IO) { loadSidecarSubtitleContent(track) } ?: return@launch
            // Dropped if the request was replaced or another subtitle chosen while loading.
            if (!surface.request.owns(request) || request.subtitleTracks.getOrNull(trackSelection.subtitleTrackIndex) != track) return@launch
            subtitles.loadSubtitles(
                content,
                UnifiedSubtitleRenderer.formatForMimeType(track.mimeType) ?: UnifiedSubtitleRenderer.SubtitleFormat.SRT,
            )
            // Default caption style, scaled from the subtitle scale preference; the file's own
            // styles are then turned off.
            subtitles.setStyle(CaptionStyleCompat.DEFAULT, PlaybackSubtitleScalePolicy.fractionalTextSize(prefs.subtitleScalePercent))
            subtitles.setApplyEmbeddedStyles(false)
            subtitles.startAutoTick()
        }
    }

    /**
     * Builds a switch plan for the chosen track, then either applies it in place or resolves a new
     * request.
     */
    private fun selectTrack(kind: PlaybackTrackSelectionKind, index: Int) {
        val request = surface.request.current() ?: return
        val playerManager = manager ?: return
        // The delivery preference of the current subtitle is kept for the plan; with no subtitle
        // it defaults to Automatic.
        val currentSubtitle = request.subtitleTracks.getOrNull(trackSelection.subtitleTrackIndex)
        val delivery = currentSubtitle?.deliveryPreference ?: PlaybackSubtitleDeliveryPreference.Automatic
        val plan = when (kind) {
            PlaybackTrackSelectionKind.Audio ->
                PlaybackTrackSwitchPolicy.audio(request.audioTracks[index], currentSubtitle?.id?.toIntOrNull(), delivery, false)
            PlaybackTrackSelectionKind.Subtitle -> PlaybackTrackSwitchPolicy.subtitle(
                request.subtitleTracks.getOrNull(index),
                request.audioTracks.getOrNull(trackSelection.audioTrackIndex)?.id?.toIntOrNull(),
                delivery,
                true,
            )
        }
        when (val action = trackSelection.select(kind, index, plan, playerManager.currentPositionMs, playerManager.playWhenReady)) {
            is PlaybackTrackSelectionAction.ApplyInline -> {
                if (kind == PlaybackTrackSelectionKind.Subtitle) {
                    // Inline subtitle changes reload the external subtitle for the index that
                    // select just set.
                    loadSidecarSubtitle(request)
                } else {
                    request.audioTracks.getOrNull(index)?.let { playerManager.selectAudioTrack(it.id) }
                }
                if (action.resumePlayback) playerManager.play()
                // The report learns the new stream indexes without a rebuild.
                report?.updateTrackSelection(plan.audioStreamIndex, plan.subtitleStreamIndex)
                rememberSelection(request)
            }
            is PlaybackTrackSelectionAction.Resolve -> resolveTrackSelection(action.operation)
            else -> Unit
        }
        // Runs after every outcome so the panel's selected marks follow the coordinator.
        renderOverlays()
    }

    /**
     * Rebuilds the request for a track change that cannot be applied in place.
     */
    private fun resolveTrackSelection(operation: PlaybackTrackSelectionOperation) {
        val current = surface.request.current() ?: return
        // Pauses first when the operation asks for it, so playback does not run on while the new
        // request resolves.
        if (operation.pauseBeforeResolve) manager?.pause()
        val input = PlaybackRebuildInput.TrackSelection(
            current,
            operation.positionMs,
            prefs.toPlaybackResolvePreferences(),
            operation.plan,
            operation.kind,
        )
        rebuild(PlaybackOperationKind.TrackSelection, input, PlayerStartPlan(operation.positionMs, operation.playWhenReady)) { swapped ->
            if (swapped) surface.request.current()?.let(::rememberSelection) else trackSelection.fail(operation)
        }
    }

    /**
     * Saves the current source and tracks under a key built from item, type and series.
     */
    private fun rememberSelection(request: PlaybackRequest) {
        val audio = request.audioTracks.getOrNull(trackSelection.audioTrackIndex)
        val subtitle = request.subtitleTracks.getOrNull(trackSelection.subtitleTrackIndex)
        appRuntime.playbackSelectionMemory.save(
            PlaybackSelectionPolicy.memoryKey(request.itemId, request.itemType, request.seriesId),
            PlaybackSelectionMemory(
                mediaSourceId = request.mediaSourceId,
                mediaSourceName = request.availableMediaSources.firstOrNull { it.id == request.mediaSourceId }?.name,
                audioStreamIndex = audio?.id?.toIntOrNull(),
                audioLanguage = audio?.language,
                subtitleStreamIndex = subtitle?.id?.toIntOrNull() ?: -1,
                subtitleLanguage = subtitle?.language,
                subtitleDeliveryPreference = subtitle?.deliveryPreference,
            ),
        )
    }

    /**
     * Saves, then rebuilds playback only if the change affects the resolve.
     */
    private fun updatePreferences(updated: PlaybackPreferences) {
        val previous = prefs
        when (val result = appRuntime.playbackPreferences.save(updated)) {
            is SettingsPersistenceResult.Success -> prefs = result.value.sanitized()
            is SettingsPersistenceResult.Failure -> return showStatus(getString(R.string.player_preferences_save_failed))
        }
        val current = surface.request.current()
        // Compares old and new preferences; changes that need no resolve only re-render the panel.
        if (PlaybackPreferenceApplyPolicy.between(previous, prefs).requiresPlaybackResolve && current != null) {
            val positionMs = currentPositionMs()
            val input = PlaybackRebuildInput.PreferencesChanged(current, positionMs, prefs.toPlaybackResolvePreferences(), activeSelection(current))
            // Keeps playing unless the player was paused; with no player it assumes play.
            rebuild(PlaybackOperationKind.Preferences, input, PlayerStartPlan(positionMs, manager?.playWhenReady != false))
        }
        renderOverlays()
    }

    /**
     * Hides the controls, updates the overlay state, then focuses the first row when a panel is
     * shown.
     */
    private fun openOverlay(action: PlaybackOverlayAction) {
        hideOsd()
        surface.overlays.send(action)
        renderOverlays()
        panelRows.getChildAt(0)?.takeIf { panelCard.isVisible }?.requestFocus()
    }

    /**
     * Shows the panel exactly when there is an active tab, and shows or hides media info.
     */
    private fun renderOverlays() {
        val state = surface.overlays.state
        val tab = state.activePanelTab
        panelCard.isVisible = tab != null
        if (tab != null) renderPanel(tab)
        val request = surface.request.current()
        if (state.isMediaInfoVisible && request != null) {
            // Media info is shown only if it is not already showing, so repeated renders do not
            // build it again.
            if (!mediaInfo.isVisible) {
                mediaInfo.show(request, artwork(request.itemId, request), request.seriesId?.let { artwork(it, request) }, preview, MediaInfoOverlayCallback(this))
            }
        } else {
            mediaInfo.hide()
        }
    }

    /**
     * Rebuilds every row for the tab and moves focus back to the row position that had it.
     */
    private fun renderPanel(tab: PlaybackPanelTab) {
        val request = surface.request.current() ?: return
        // Gives -1 when no row has focus, and then focus is not restored.
        val focused = (0 until panelRows.childCount).indexOfFirst { panelRows.getChildAt(it).hasFocus() }
        panelRows.removeAllViews()
        val selected = getString(R.string.player_panel_selected)
        when (tab) {
            PlaybackPanelTab.Subtitle -> {
                panelTitle.setText(R.string.player_panel_subtitle_title)
                // A negative subtitle index means Off, so the Off row gets the selected mark.
                val off = trackSelection.subtitleTrackIndex < 0
                addRow(R.drawable.ic_player_subtitle, getString(R.string.player_panel_subtitle_off_label), getString(R.string.player_panel_subtitle_off_sub), if (off) selected else "") {
                    selectTrack(PlaybackTrackSelectionKind.Subtitle, -1)
                }
                // Track rows follow the Off row, so panel row n is subtitle index n - 1.
                request.subtitleTracks.forEachIndexed { index, track ->
                    addRow(R.drawable.ic_player_subtitle, track.title, track.language.orEmpty(), if (index == trackSelection.subtitleTrackIndex) selected else "") {
                        selectTrack(PlaybackTrackSelectionKind.Subtitle, index)
                    }
                }
            }
            PlaybackPanelTab.Audio -> {
                panelTitle.setText(R.string.player_panel_audio_title)
                // A placeholder row with no action is added when there are no audio tracks.
                if (request.audioTracks.isEmpty()) addRow(R.drawable.ic_player_audio, getString(R.string.player_panel_audio_empty), "", "") {}
                request.audioTracks.forEachIndexed { index, track ->
                    addRow(R.drawable.ic_player_audio, track.title, track.language.orEmpty(), if (index == trackSelection.audioTrackIndex) selected else "") {
                        selectTrack(PlaybackTrackSelectionKind.Audio, index)
                    }
                }
            }
            PlaybackPanelTab.Chapter -> {
                panelTitle.setText(R.string.player_panel_chapter_title)
                if (enhancements.chapters.isEmpty()) addRow(R.drawable.ic_player_chapters, getString(R.string.player_panel_chapter_empty), "", "") {}
                enhancements.chapters.forEach { chapter ->
                    addRow(R.drawable.ic_player_chapters, chapter.title, "", PlaybackProgressFormatting.clockMilliseconds(chapter.startMs)) {
                        seekTo(chapter.startMs)
                        // Choosing a chapter seeks and closes the panel.
                        openOverlay(PlaybackOverlayAction.ClosePrimary)
                    }
                }
            }
            PlaybackPanelTab.Bitrate -> renderSettings(request)
            // The Episode tab adds no rows; rows are cleared and the title stays as it was.
            PlaybackPanelTab.Episode -> Unit
        }
        // Clamped to the new row count. Example: focus on row 3 and two rows rebuilt gives focus
        // to row 1.
        if (focused >= 0) panelRows.getChildAt(focused.coerceAtMost(panelRows.childCount - 1))?.requestFocus()
    }

    /**
     * Each settings row cycles one value or saves a marker; a preference change goes through
     * updatePreferences.
     */
    private fun renderSettings(request: PlaybackRequest) {
        panelTitle.setText(R.string.player_panel_settings_title)
        val navigate = PanelRowDisclosure.Navigate
        addRow(R.drawable.ic_player_settings, getString(R.string.player_settings_bitrate), "", prefs.bitrateCap.label, navigate) {
            updatePreferences(prefs.copy(bitrateCap = prefs.bitrateCap.next()))
        }
        addRow(R.drawable.ic_player_settings, getString(R.string.player_settings_playback_speed), "", PlaybackRateCoordinator.format(rates.playbackRate), navigate) {
            val options = PlaybackRateCoordinator.RATE_OPTIONS
            // Steps to the next rate and wraps at the end; a rate missing from the list gives
            // indexOf -1 and so the first option.
            val action = rates.select(options[(options.indexOf(rates.playbackRate) + 1) % options.size])
            // The player rate changes only when the coordinator answers Apply.
            if (action is PlaybackRateAction.Apply) manager?.setPlaybackRate(action.rate)
            renderOverlays()
        }
        val decode = getString(if (prefs.hardwareDecodeEnabled) R.string.player_settings_decode_on else R.string.player_settings_decode_off)
        addRow(R.drawable.ic_player_settings, getString(R.string.player_settings_decode), "", decode, navigate) {
            updatePreferences(prefs.copy(hardwareDecodeEnabled = !prefs.hardwareDecodeEnabled))
        }
        addRow(R.drawable.ic_player_settings, getString(R.string.player_settings_mark_intro), "", "") {
            // Saves the current position as the intro; if the store returns null, the markers in
            // memory are kept.
            markers = markerStore.saveIntro(markerKey(request), currentPositionMs(), System.currentTimeMillis()) ?: markers
            openOverlay(PlaybackOverlayAction.ClosePrimary)
        }
        addRow(R.drawable.ic_player_settings, getString(R.string.player_settings_mark_outro), "", "") {
            markers = markerStore.saveOutro(markerKey(request), currentPositionMs(), System.currentTimeMillis()) ?: markers
            openOverlay(PlaybackOverlayAction.ClosePrimary)
        }
    }

    /**
     * Inflates one panel row, fills it, wires focus styling and the click action, and appends it.
     */
    private fun addRow(
        iconRes: Int,
        title: String,
        subtitle: String,
        value: String,
        disclosure: PanelRowDisclosure = PanelRowDisclosure.None,
        onClick: () -> Unit,
    ) {
        // Inflated with panelRows as parent for layout params, but added only at the end.
        val row = layoutInflater.inflate(R.layout.item_player_panel_row, panelRows, false)
        val icon = row.findViewById<ImageView>(R.id.player_panel_row_icon)
        val arrow = row.findViewById<ImageView>(R.id.player_panel_row_arrow)
        val titleText = row.findViewById<TextView>(R.id.player_panel_row_label)
        val subtitleText = row.findViewById<TextView>(R.id.player_panel_row_sub)
        val valueText = row.findViewById<TextView>(R.id.player_panel_row_value)
        icon.setImageResource(iconRes)
        titleText.text = title
        subtitleText.text = subtitle
        subtitleText.isVisible = subtitle.isNotEmpty()
        valueText.text = value
        row.onFocusChangeListener = PlayerFocusChangeListener(arrow, false, this, disclosure, icon, titleText, subtitleText, valueText)
        // Applies the unfocused look now, since the focus listener fires only on changes.
        handlePanelRowFocus(arrow, false, disclosure, icon, titleText, subtitleText, valueText, row, false)
        row.setOnClickListener { onClick() }
        panelRows.addView(row)
    }

    private fun bindControls() {
        // Backward seek stops at 0; both steps use the preferred seek step.
        findViewById<View>(R.id.player_seek_backward).setOnClickListener { seekTo((currentPositionMs() - prefs.seekStepMs).coerceAtLeast(0L)) }
        findViewById<View>(R.id.player_seek_forward).setOnClickListener { seekTo(currentPositionMs() + prefs.seekStepMs) }
        playButton.setOnClickListener { togglePlay() }
        findViewById<View>(R.id.player_button_subtitle).setOnClickListener { openOverlay(PlaybackOverlayAction.OpenPanel(PlaybackPanelTab.Subtitle)) }
        findViewById<View>(R.id.player_button_audio).setOnClickListener { openOverlay(PlaybackOverlayAction.OpenPanel(PlaybackPanelTab.Audio)) }
        findViewById<View>(R.id.player_button_chapters).setOnClickListener { openOverlay(PlaybackOverlayAction.OpenPanel(PlaybackPanelTab.Chapter)) }
        findViewById<View>(R.id.player_button_settings).setOnClickListener { openOverlay(PlaybackOverlayAction.OpenPanel(PlaybackPanelTab.Bitrate)) }
        findViewById<View>(R.id.player_button_info).setOnClickListener { openOverlay(PlaybackOverlayAction.OpenMediaInfo) }
        nextUpPlay.setOnClickListener { handleNextUp(nextUp?.requestAdvance()) }
        // Dismisses next-up, then closes the player.
        findViewById<View>(R.id.player_nextup_back).setOnClickListener {
            handleNextUp(nextUp?.dismiss())
            finishPlayback()
        }
        skipPill.setOnClickListener { applySkip() }
        errorRetry.setOnClickListener { retry() }
    }

    /**
     * Fills the title, subtitle, stream, backend and rating badges for the request.
     */
    private fun bindTopBar(request: PlaybackRequest, backendId: PlaybackBackendId) {
        // A non-blank display title from the launch context wins over the request title.
        titleView.text = request.launchContext?.displayTitle?.takeIf { it.isNotBlank() } ?: request.title
        subtitleLine.text = PlayerMediaInfo.overlaySubtitle(request, preview)
        streamBadge.setText(if (request.decision == StreamDecision.Transcode) R.string.player_stream_transcode else R.string.player_stream_direct)
        backendBadge.text = backendId.wireName
        val rating = PlayerMediaInfo.overlayRating(request, preview)
        ratingBadge.text = rating
        ratingBadge.isVisible = rating != null
        // If the overlay already has a rating there is no lookup; otherwise it is fetched in the
        // background.
        if (rating != null) return
        lifecycleScope.launch {
            val hydrated = hydrateOfficialRating(request.itemType, request.seriesId, request.itemId) ?: return@launch
            // Dropped if the request was replaced while the rating loaded.
            if (!surface.request.owns(request)) return@launch
            ratingBadge.text = hydrated
            ratingBadge.isVisible = true
        }
    }

    /**
     * Handles remote keys while no overlay is open; it returns true when the key was used.
     */
    private fun handlePlayerKey(event: KeyEvent): Boolean {
        val playerManager = manager ?: return false
        // Back and any open overlay fall through, so panels and dialogs get normal D-pad focus
        // handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || overlayVisible()) return false
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            // Menu and play/pause are used on both down and up but act only on down.
            KeyEvent.KEYCODE_MENU -> {
                if (down) openOverlay(PlaybackOverlayAction.OpenPanel(PlaybackPanelTab.Bitrate))
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (down) togglePlay()
                return true
            }
        }
        // While the controls show, keys go to the focused control and only restart the hide timer.
        if (controlBar.isVisible) {
            if (down) showOsd()
            return false
        }
        when (event.keyCode) {
            // Only the first press counts; key repeats do not toggle many times. A visible skip
            // pill takes the press first.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (down && event.repeatCount == 0) {
                if (skip != null) {
                    applySkip()
                } else {
                    togglePlay()
                    showOsd()
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val direction = if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) HiddenSeekDirection.Forward else HiddenSeekDirection.Backward
                holdSeek(event, direction, playerManager)
            }
            // Up and down only bring up the controls.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> if (down) showOsd()
            else -> return false
        }
        return true
    }

    /**
     * While a key is held, moves a preview position without seeking; the real seek happens on key
     * up.
     */
    private fun holdSeek(event: KeyEvent, direction: HiddenSeekDirection, playerManager: PlayerManager) {
        val now = SystemClock.elapsedRealtime()
        // This local preview is the hidden-seek position, not the activity's preview field.
        val preview = when {
            // Key up commits the final position through seekTo.
            event.action == KeyEvent.ACTION_UP -> hiddenSeek.finish()?.also { seekTo(it.positionMs) }
            // The first press, or a repeat when no hidden seek is active, starts one from the live
            // position.
            event.repeatCount == 0 || !hiddenSeek.isActive() -> {
                lastSeekTickAtMs = now
                hiddenSeek.begin(playerManager.currentPositionMs, playerManager.durationMs, direction, prefs.seekStepMs)
            }
            // Repeats step only once HOLD_INTERVAL_MS has passed since the last step; quicker
            // repeats give null and change nothing.
            now - lastSeekTickAtMs >= HiddenSeekCoordinator.HOLD_INTERVAL_MS -> {
                lastSeekTickAtMs = now
                hiddenSeek.tick()
            }
            else -> null
        } ?: return
        val label = if (direction == HiddenSeekDirection.Forward) R.string.player_status_seek_forward else R.string.player_status_seek_backward
        showStatus(getString(label, PlaybackProgressFormatting.clockMilliseconds(preview.positionMs)))
    }

    /**
     * Goes by playWhenReady, so a buffering player counts as playing and is paused.
     */
    private fun togglePlay() {
        val playerManager = manager ?: return
        if (playerManager.playWhenReady) playerManager.pause() else playerManager.play()
    }

    /**
     * Back closes the top overlay first, then next-up, then the controls, and only then the
     * screen.
     */
    private fun onBack() {
        // Just finishes when onCreate bailed out, since surface was never set.
        if (playbackRuntime == null) return finish()
        if (surface.overlays.send(PlaybackOverlayAction.CloseTop) != PlaybackOverlayEffect.None) return renderOverlays()
        if (nextUpCard.isVisible) return handleNextUp(nextUp?.dismiss())
        if (controlBar.isVisible) return hideOsd()
        finishPlayback()
    }

    private fun finishPlayback() {
        report?.let { finishReport(it, currentPositionMs()) }
        // Tells the caller that watch progress may have changed.
        setResult(RESULT_OK, Intent().putExtra(PlaybackReturnRefresh.EXTRA_PROGRESS_MAY_HAVE_CHANGED, true))
        finish()
    }

    /**
     * Clears the session, keeping recent servers, and goes to the session-expired screen; a failed
     * clear still navigates.
     */
    private fun expireSession() {
        lifecycleScope.launch {
            runCatching { appRuntime.defaultComposition.runtimeServices.clearSession(clearRecentServers = false) }
            AndroidRootNavigator.sessionExpired(this@PlayerActivity)
        }
    }

    private fun showOsd() {
        topBar.isVisible = true
        controlBar.isVisible = true
        // The play button gets focus only if nothing in the control bar has it, so the user's
        // focus is kept.
        if (controlBar.findFocus() == null) playButton.requestFocus()
        // Restarts the OSD_TIMEOUT_MS hide timer on each call.
        osdJob?.cancel()
        osdJob = lifecycleScope.launch {
            delay(OSD_TIMEOUT_MS)
            hideOsd()
        }
    }

    private fun hideOsd() {
        // Cancels the pending hide so it cannot run later.
        osdJob?.cancel()
        topBar.isVisible = false
        controlBar.isVisible = false
    }

    /**
     * Shows a short message; a new one replaces the text and restarts the STATUS_TIMEOUT_MS timer.
     */
    private fun showStatus(text: String) {
        statusView.text = text
        statusView.isVisible = true
        statusJob?.cancel()
        statusJob = lifecycleScope.launch {
            delay(STATUS_TIMEOUT_MS)
            statusView.isVisible = false
        }
    }

    /**
     * True when any overlay that owns D-pad input is showing.
     */
    private fun overlayVisible(): Boolean =
        panelCard.isVisible || mediaInfo.isVisible || nextUpCard.isVisible || errorPanel.isVisible

    /**
     * Reads 0 when there is no player.
     */
    private fun currentPositionMs(): Long = manager?.currentPositionMs ?: 0L

    private fun activeSelection(request: PlaybackRequest): PlaybackActiveSelection =
        PlaybackActiveSelection.from(request, trackSelection.audioTrackIndex, trackSelection.subtitleTrackIndex)

    /**
     * Markers are keyed by item type and title.
     */
    private fun markerKey(request: PlaybackRequest): String = PlaybackMarkerIdentity.key(request.itemType, request.title)

    /**
     * Looks up primary artwork on the server URL from the launch context, if any.
     */
    private fun artwork(itemId: String, request: PlaybackRequest): ArtworkResource? = appRuntime.resolveArtwork(
        ArtworkResolutionRequest(ArtworkReference(itemId, ArtworkKind.Primary), request.launchContext?.sessionRef?.serverUrl),
    )

    /**
     * Authentication keeps its class, network and timeout map to Network, and every other kind
     * maps to Backend.
     */
    private fun PlaybackBackendFailureKind.failureClass(): PlaybackFailureClass = when (this) {
        PlaybackBackendFailureKind.Authentication -> PlaybackFailureClass.Authentication
        PlaybackBackendFailureKind.Network, PlaybackBackendFailureKind.Timeout -> PlaybackFailureClass.Network
        else -> PlaybackFailureClass.Backend
    }

    companion object {
        const val EXTRA_LAUNCH_PAYLOAD = "com.quanebex.visink.extra.PLAYBACK_LAUNCH_PAYLOAD"
        private const val TAG = "PlayerActivity"
        /**
         * Tick spacing in milliseconds; the OSD hides after 5 s and status text after 2 s.
         */
        private const val TICK_INTERVAL_MS = 500L
        private const val OSD_TIMEOUT_MS = 5_000L
        private const val STATUS_TIMEOUT_MS = 2_000L

        /** Stages [request] in the process handoff; the intent carries only its launch payload. */
        fun createIntent(context: Context, request: PlaybackRequest): Intent {
            // May be null when the application is not a VisInkApplication or has no playback
            // runtime; it is passed to stageLaunch as it is.
            val runtime = (context.applicationContext as? VisInkApplication)?.runtime?.currentPlaybackRuntime()
            return Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_LAUNCH_PAYLOAD, PlaybackRuntimeComposition.stageLaunch(runtime, request))
        }
    }
}
