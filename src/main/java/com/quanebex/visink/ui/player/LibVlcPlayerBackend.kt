/*
 * Wraps a LibVLC MediaPlayer as a PlayerBackend. The constructor builds the LibVLC instance and
 * player, opens source.localPlaybackUrl with network options, and first downloads external
 * subtitles into cache files. Native events pass through one listener that maps them to
 * PlaybackBackendState and forwards changes to the PlayerBackendListener. Seeks and audio track
 * choices are stored as pending values and retried on Playing and stream events until the player
 * accepts them. Subtitle choices are only recorded for callers to read, and after release most
 * calls become no-ops or return neutral values.
 */
package com.quanebex.visink.ui.player

import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import com.quanebex.visink.core.player.LibVlcExternalSubtitle
import com.quanebex.visink.core.player.LibVlcPlaybackSource
import com.quanebex.visink.core.player.PlaybackBackendFailure
import com.quanebex.visink.core.player.PlaybackBackendFailureKind
import com.quanebex.visink.core.player.PlaybackBackendId
import com.quanebex.visink.core.player.PlaybackBackendState
import com.quanebex.visink.core.player.PlaybackBackendTrackState
import com.quanebex.visink.core.player.PlaybackTrackMappingPolicy
import com.quanebex.visink.core.player.PlayerBackend
import com.quanebex.visink.core.player.PlayerBackendListener
import com.quanebex.visink.core.player.PlayerVideoOutput
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Construction blocks the calling thread while subtitle downloads run, because each download
 * future gets its own wait of up to SUBTITLE_DOWNLOAD_TIMEOUT_MS.
 */
internal class LibVlcPlayerBackend(
    context: Context,
    private val source: LibVlcPlaybackSource,
    hardwareDecodeEnabled: Boolean,
    libVlcOptions: List<String> = DEFAULT_LIBVLC_OPTIONS
) : PlayerBackend {
    override val backendId: PlaybackBackendId = PlaybackBackendId.LibVlc

    private val appContext = context.applicationContext
    /**
     * Checked by the event callback, getters and commands; release flips it with compareAndSet so
     * teardown runs only once.
     */
    private val released = AtomicBoolean(false)
    private val libVlc = LibVLC(appContext, libVlcOptions.toMutableList())
    private val mediaPlayer = MediaPlayer(libVlc)
    private var listener: PlayerBackendListener? = null
    private var output: AndroidPlayerViewOutput? = null
    /**
     * Holds the caller's intent, which can differ from mediaPlayer.isPlaying; the Playing handler
     * pauses the player when this is false.
     */
    private var desiredPlayWhenReady = false
    private var backendState: PlaybackBackendState = PlaybackBackendState.Idle
    /**
     * Separates "never chosen", where this is false, from "subtitles explicitly off", where this
     * is true and pendingSubtitleTrackId is null.
     */
    private var subtitleSelectionDefined = false
    /**
     * Each pending value stays set until the player accepts it, so a request made before the media
     * is ready is retried later.
     */
    private var pendingAudioTrackId: String? = null
    private var pendingSubtitleTrackId: String? = null
    private var pendingPositionMs: Long? = null

    /**
     * Filled in the order of source.externalSubtitles, because futures are awaited in that order;
     * failed or late downloads leave no entry.
     */
    private val downloadedSubtitleFiles = linkedMapOf<String, File>()

    private val eventListener = MediaPlayer.EventListener { event ->
        if (released.get()) return@EventListener
        when (event.type) {
            MediaPlayer.Event.Playing -> {
                updateState(PlaybackBackendState.Ready)
                applyPendingState()
                // Playback can start while the caller wants it paused, so it is paused again here
                // before the listener is told.
                if (!desiredPlayWhenReady && mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                listener?.onIsPlayingChanged(mediaPlayer.isPlaying, desiredPlayWhenReady)
            }

            MediaPlayer.Event.Opening -> updateState(PlaybackBackendState.Buffering)

            MediaPlayer.Event.Buffering -> {
                updateState(
                    if (event.buffering >= COMPLETE_BUFFER_PERCENT) {
                        PlaybackBackendState.Ready
                    } else {
                        PlaybackBackendState.Buffering
                    }
                )
            }

            MediaPlayer.Event.Paused -> {
                updateState(PlaybackBackendState.Ready)
                listener?.onIsPlayingChanged(false, desiredPlayWhenReady)
            }

            MediaPlayer.Event.Stopped -> {
                updateState(PlaybackBackendState.Idle)
                listener?.onIsPlayingChanged(false, desiredPlayWhenReady)
            }

            MediaPlayer.Event.EncounteredError -> {
                // Uses the failure kind recorded by the source if there is one, otherwise reports
                // the error as an unsupported format.
                val kind = source.consumeFailureKind() ?: PlaybackBackendFailureKind.UnsupportedFormat
                listener?.onFailure(
                    PlaybackBackendFailure(
                        backendId = PlaybackBackendId.LibVlc,
                        kind = kind,
                        diagnosticCode = "libvlc.encountered_error"
                    )
                )
            }

            MediaPlayer.Event.EndReached -> {
                // Clears play intent so a later Playing event does not count as a requested
                // resume.
                desiredPlayWhenReady = false
                updateState(PlaybackBackendState.Ended)
                listener?.onIsPlayingChanged(false, false)
            }

            MediaPlayer.Event.ESSelected,
            MediaPlayer.Event.ESAdded,
            MediaPlayer.Event.ESDeleted -> {
                // Stream list changes may expose the track a pending selection was waiting for, so
                // selections are retried before listeners refresh.
                applyPendingTrackSelections()
                listener?.onTracksChanged()
            }
        }
    }

    init {
        mediaPlayer.setEventListener(eventListener)
        val media = Media(libVlc, Uri.parse(source.localPlaybackUrl))
        try {
            media.setDefaultMediaPlayerOptions()
            media.setHWDecoderEnabled(hardwareDecodeEnabled, false)
            media.addOption(FAST_START_NETWORK_CACHE_OPTION)
            media.addOption(HTTP_RECONNECT_OPTION)
            // Preload the external subtitle sources in parallel and keep the ones that
            // arrive within the timeout as local files.
            if (source.externalSubtitles.isNotEmpty()) {
                // Pool size is min(subtitle count, 4): six subtitles get four threads and the last
                // two wait in the queue.
                val executor = Executors.newFixedThreadPool(
                    source.externalSubtitles.size.coerceAtMost(4)
                )
                try {
                    source.externalSubtitles
                        .map { subtitle ->
                            executor.submit<Pair<String, File>?> {
                                downloadSubtitleForExternalRendering(subtitle)
                                    ?.let { file -> subtitle.trackId to file }
                            }
                        }
                        .forEach { future ->
                            runCatching {
                                // A timeout or a failed download yields null here and that
                                // subtitle is skipped.
                                future.get(SUBTITLE_DOWNLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            }.getOrNull()?.let { downloadedSubtitleFiles[it.first] = it.second }
                        }
                } finally {
                    // Interrupts any download still running after its wait expired.
                    executor.shutdownNow()
                }
            }
            mediaPlayer.media = media
        } finally {
            // Runs even if setup throws, so this local Media handle is released on every path.
            media.release()
        }
    }

    override val currentPositionMs: Long
        get() = if (released.get()) 0L else mediaPlayer.time.coerceAtLeast(0L)

    override val durationMs: Long?
        get() = if (released.get()) null else mediaPlayer.length.takeIf { it > 0L }

    override val isPlaying: Boolean
        get() = !released.get() && mediaPlayer.isPlaying

    override val playWhenReady: Boolean
        get() = desiredPlayWhenReady

    override val state: PlaybackBackendState
        get() = backendState

    override val trackState: PlaybackBackendTrackState
        get() = if (released.get()) {
            PlaybackBackendTrackState()
        } else {
            // The player reports a track index of 0 or more while one is active; subtitles count
            // as active only after an explicit non-null choice.
            PlaybackBackendTrackState(
                videoActive = mediaPlayer.videoTrack >= 0,
                audioActive = mediaPlayer.audioTrack >= 0,
                subtitleActive = subtitleSelectionDefined && pendingSubtitleTrackId != null
            )
        }

    override fun setListener(listener: PlayerBackendListener?) {
        if (!released.get()) {
            this.listener = listener
        }
    }

    override fun attachVideoOutput(output: PlayerVideoOutput): Boolean {
        if (released.get()) return false
        // Only an AndroidPlayerViewOutput whose surface is a SurfaceView is accepted; anything
        // else returns false and leaves state unchanged.
        val androidOutput = output as? AndroidPlayerViewOutput ?: return false
        val surfaceView = androidOutput.playerView.videoSurfaceView as? SurfaceView ?: return false
        // Clears any player already bound to the view before VLC attaches to its surface.
        androidOutput.playerView.player = null
        mediaPlayer.vlcVout.setVideoView(surfaceView)
        mediaPlayer.vlcVout.attachViews()
        this.output = androidOutput
        return true
    }

    override fun detachVideoOutput() {
        if (output == null) return
        // Views are detached only if still attached, so calling this twice or after a failed
        // attach is harmless.
        if (mediaPlayer.vlcVout.areViewsAttached()) {
            mediaPlayer.vlcVout.detachViews()
        }
        output = null
    }

    override fun play() {
        if (released.get()) return
        desiredPlayWhenReady = true
        mediaPlayer.play()
        // isPlaying can still be false right after play(); the Playing event reports the real
        // state later.
        listener?.onIsPlayingChanged(mediaPlayer.isPlaying, true)
    }

    override fun pause() {
        if (released.get()) return
        desiredPlayWhenReady = false
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        listener?.onIsPlayingChanged(false, false)
    }

    override fun seekTo(positionMs: Long) {
        if (released.get()) return
        // A negative target becomes 0; if the media is not yet seekable, the Playing event retries
        // the seek.
        pendingPositionMs = positionMs.coerceAtLeast(0L)
        applyPendingPosition()
    }

    override fun setPlaybackRate(rate: Float) {
        if (!released.get()) {
            mediaPlayer.setRate(rate)
        }
    }

    override fun selectAudioTrack(trackId: String): Boolean {
        // Ids missing from the source catalog are rejected and no pending value is recorded.
        if (released.get() || trackId !in source.audioTrackIds) return false
        pendingAudioTrackId = trackId
        applyPendingAudioTrack()
        return true
    }

    override fun selectSubtitleTrack(trackId: String?): Boolean {
        if (released.get()) return false
        // Null means subtitles off and is always accepted; non-null ids must appear in the
        // catalog.
        if (trackId != null && trackId !in source.subtitleTrackIds) return false
        subtitleSelectionDefined = true
        pendingSubtitleTrackId = trackId
        listener?.onTracksChanged()
        return true
    }

    override fun release() {
        if (!released.compareAndSet(false, true)) return
        listener = null
        // Each step is wrapped separately so one failure does not skip the rest; the listener was
        // cleared first, so no callbacks fire during teardown.
        runCatching { mediaPlayer.setEventListener(null) }
        runCatching { detachVideoOutput() }
        runCatching { mediaPlayer.stop() }
        runCatching { mediaPlayer.release() }
        runCatching { source.close() }
        runCatching { libVlc.release() }
        backendState = PlaybackBackendState.Idle
        desiredPlayWhenReady = false
    }

    private fun applyPendingState() {
        applyPendingPosition()
        applyPendingTrackSelections()
    }

    private fun applyPendingPosition() {
        val target = pendingPositionMs ?: return
        // Without seekability the target stays pending for the next try.
        if (mediaPlayer.isSeekable) {
            mediaPlayer.time = target
            pendingPositionMs = null
        }
    }

    private fun applyPendingTrackSelections() {
        applyPendingAudioTrack()
        // Subtitles are applied only after an explicit choice, so the player's default subtitle
        // handling is otherwise untouched.
        if (subtitleSelectionDefined) applyPendingSubtitleTrack()
    }

    private fun applyPendingAudioTrack() {
        val target = pendingAudioTrackId ?: return
        // Returns early while the catalog id cannot be mapped to a current VLC track, which keeps
        // the request pending.
        val trackId = targetTrackId(target, source.audioTrackIds, mediaPlayer.audioTracks) ?: return
        // The pending id is cleared only when VLC reports that the switch succeeded.
        if (mediaPlayer.setAudioTrack(trackId)) {
            pendingAudioTrackId = null
        }
    }

    private fun applyPendingSubtitleTrack() {
        // Intentionally empty: the native VLC subtitle track is not switched here.
    }

    private fun downloadSubtitleForExternalRendering(
        subtitle: LibVlcExternalSubtitle
    ): File? = runCatching {
        // Files are named by track id, so a later download for the same id overwrites the earlier
        // file.
        val output = File(appContext.cacheDir, "libvlc-sub-${subtitle.trackId}.vtt")
        URL(subtitle.localUrl).openStream().use { input ->
            output.outputStream().use { outputStream -> input.copyTo(outputStream) }
        }
        // A missing or empty file counts as a failed download, and so does any exception.
        output.takeIf { it.isFile && it.length() > 0L }
    }.getOrNull()

    /**
     * Returns a snapshot copy, so callers cannot change the backend's map.
     */
    fun getExternalSubtitleFiles(): Map<String, File> = downloadedSubtitleFiles.toMap()

    fun getSelectedSubtitleTrackId(): String? =
        if (subtitleSelectionDefined) pendingSubtitleTrackId else null

    /**
     * Maps a catalog id to a VLC track id through the shared policy, using the players' current
     * track ids and -1 as the disabled id.
     */
    private fun targetTrackId(
        targetId: String,
        catalogIds: List<String>,
        descriptions: Array<out MediaPlayer.TrackDescription>?
    ): Int? = PlaybackTrackMappingPolicy.playableTrackId(
        targetId = targetId,
        catalogIds = catalogIds,
        playableIds = (descriptions ?: emptyArray()).map { it.id },
        disabledId = DISABLED_TRACK_ID
    )

    private fun updateState(value: PlaybackBackendState) {
        // Listeners hear only real transitions, for example one Buffering call across many partial
        // buffering events.
        if (backendState == value) return
        backendState = value
        listener?.onStateChanged(value)
    }

    private companion object {
        val DEFAULT_LIBVLC_OPTIONS = listOf("--no-stats")
        const val COMPLETE_BUFFER_PERCENT = 100f
        const val DISABLED_TRACK_ID = -1
        /**
         * Sets network caching to 400 ms so playback starts sooner.
         */
        const val FAST_START_NETWORK_CACHE_OPTION = ":network-caching=400"
        const val HTTP_RECONNECT_OPTION = ":http-reconnect"
        const val SUBTITLE_DOWNLOAD_TIMEOUT_MS = 2_000L
    }
}
