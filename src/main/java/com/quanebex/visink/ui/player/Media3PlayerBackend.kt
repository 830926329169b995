/*
 * Adapts an ExoPlayer to the PlayerBackend contract: control calls pass straight through, while
 * property reads translate the player's values by clamping position, hiding unknown duration and
 * mapping state ints. One Player.Listener, registered at construction, forwards state, playing,
 * track and error events to whichever PlayerBackendListener is currently set, turning errors into
 * a PlaybackBackendFailure with a kind and a diagnostic code. Video output can be attached only as
 * an AndroidPlayerViewOutput, whose PlayerView is bound to the player. release detaches the view,
 * unregisters the listener and releases the player, so no events reach the listener after it.
 */
package com.quanebex.visink.ui.player

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.quanebex.visink.core.player.PlaybackBackendFailure
import com.quanebex.visink.core.player.PlaybackBackendFailureKind
import com.quanebex.visink.core.player.PlaybackBackendId
import com.quanebex.visink.core.player.PlaybackBackendState
import com.quanebex.visink.core.player.PlaybackBackendTrackState
import com.quanebex.visink.core.player.PlayerBackend
import com.quanebex.visink.core.player.PlayerBackendListener
import com.quanebex.visink.core.player.PlayerVideoOutput

internal class Media3PlayerBackend(
    private val exoPlayer: ExoPlayer,
) : PlayerBackend {

    /**
     * While null, every forwarded event is dropped, including events from before the first
     * setListener call.
     */
    private var listener: PlayerBackendListener? = null
    /**
     * Remembered so that detach can unbind only the view this backend bound.
     */
    private var output: AndroidPlayerViewOutput? = null

    /**
     * Kept as a single instance so that release can remove exactly the object that init added.
     */
    private val platformListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            listener?.onStateChanged(toBackendState(playbackState))
        }

        // Both playing callbacks report the pair, reading the other value from the player, so the
        // listener always gets a current isPlaying and playWhenReady together.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            listener?.onIsPlayingChanged(
                isPlaying = isPlaying,
                playWhenReady = exoPlayer.playWhenReady,
            )
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            listener?.onIsPlayingChanged(
                isPlaying = exoPlayer.isPlaying,
                playWhenReady = playWhenReady,
            )
        }

        override fun onTracksChanged(tracks: Tracks) {
            listener?.onTracksChanged()
        }

        override fun onPlayerError(error: PlaybackException) {
            listener?.onFailure(error.toBackendFailure())
        }
    }

    init {
        exoPlayer.addListener(platformListener)
    }

    override val backendId: PlaybackBackendId = PlaybackBackendId.Media3

    /**
     * A negative position from the player is reported as 0.
     */
    override val currentPositionMs: Long
        get() = exoPlayer.currentPosition.coerceAtLeast(0L)

    /**
     * Unknown (C.TIME_UNSET) and non-positive durations become null, so a duration of 0 before
     * content loads reads as null rather than 0.
     */
    override val durationMs: Long?
        get() = exoPlayer.duration.takeIf { it != C.TIME_UNSET && it > 0L }

    override val isPlaying: Boolean
        get() = exoPlayer.isPlaying

    override val playWhenReady: Boolean
        get() = exoPlayer.playWhenReady

    override val state: PlaybackBackendState
        get() = toBackendState(exoPlayer.playbackState)

    /**
     * Recomputed on every read; a flag is true when any group of that type has at least one
     * selected track.
     */
    override val trackState: PlaybackBackendTrackState
        get() = PlaybackBackendTrackState(
            videoActive = exoPlayer.currentTracks.hasSelectedTrack(C.TRACK_TYPE_VIDEO),
            audioActive = exoPlayer.currentTracks.hasSelectedTrack(C.TRACK_TYPE_AUDIO),
            subtitleActive = exoPlayer.currentTracks.hasSelectedTrack(C.TRACK_TYPE_TEXT),
        )

    override fun setListener(listener: PlayerBackendListener?) {
        this.listener = listener
    }

    /**
     * Any other output type is rejected with false and changes nothing.
     */
    override fun attachVideoOutput(output: PlayerVideoOutput): Boolean {
        val androidOutput = output as? AndroidPlayerViewOutput ?: return false
        androidOutput.playerView.player = exoPlayer
        this.output = androidOutput
        return true
    }

    override fun detachVideoOutput() {
        // The view's player is cleared only if it still points at this ExoPlayer, so a view that
        // was rebound elsewhere keeps its player.
        attachedPlayerView()?.takeIf { it.player === exoPlayer }?.let { playerView ->
            playerView.player = null
        }
        output = null
    }

    override fun play() {
        exoPlayer.play()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun seekTo(positionMs: Long) {
        exoPlayer.seekTo(positionMs)
    }

    override fun setPlaybackRate(rate: Float) {
        exoPlayer.setPlaybackSpeed(rate)
    }

    /**
     * The view is detached first while output is still known, and the listener is removed before
     * the player is released so that release-time events are not forwarded.
     */
    override fun release() {
        detachVideoOutput()
        exoPlayer.removeListener(platformListener)
        listener = null
        exoPlayer.release()
    }

    private fun attachedPlayerView(): PlayerView? = output?.playerView

    private fun Tracks.hasSelectedTrack(trackType: Int): Boolean =
        groups.any { group ->
            group.type == trackType &&
                (0 until group.length).any(group::isTrackSelected)
        }

    /**
     * STATE_IDLE and any unrecognised value both map to Idle.
     */
    private fun toBackendState(state: Int): PlaybackBackendState =
        when (state) {
            Player.STATE_BUFFERING -> PlaybackBackendState.Buffering
            Player.STATE_READY -> PlaybackBackendState.Ready
            Player.STATE_ENDED -> PlaybackBackendState.Ended
            else -> PlaybackBackendState.Idle
        }

    private fun PlaybackException.toBackendFailure(): PlaybackBackendFailure {
        // Walks the cause chain from this exception, capped at MAX_FAILURE_CAUSE_DEPTH throwables,
        // and takes the response code of the first InvalidResponseCodeException found.
        val httpResponseCode = generateSequence<Throwable>(this) { it.cause }
            .take(MAX_FAILURE_CAUSE_DEPTH)
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
            ?.responseCode

        // Branch order matters: a 401 or 403 anywhere in the chain wins first, so an
        // ERROR_CODE_IO_BAD_HTTP_STATUS with 403 becomes Authentication rather than Network.
        val kind = when {
            httpResponseCode == 401 || httpResponseCode == 403 ->
                PlaybackBackendFailureKind.Authentication

            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                PlaybackBackendFailureKind.Timeout

            errorCode in NETWORK_ERROR_CODES ->
                PlaybackBackendFailureKind.Network

            errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                PlaybackBackendFailureKind.DecoderInitialization

            errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ->
                PlaybackBackendFailureKind.DecoderRuntime

            errorCode ==
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                PlaybackBackendFailureKind.UnsupportedFormat

            errorCode in EXTRACTOR_ERROR_CODES ->
                PlaybackBackendFailureKind.Extractor

            else -> PlaybackBackendFailureKind.OtherBackend
        }

        // The diagnostic is the error code name, plus ":" and the HTTP code when one was found,
        // for example ERROR_CODE_IO_BAD_HTTP_STATUS:404, or just the name otherwise.
        return PlaybackBackendFailure(
            backendId = PlaybackBackendId.Media3,
            kind = kind,
            diagnosticCode = listOfNotNull(
                errorCodeName,
                httpResponseCode?.toString(),
            ).joinToString(":"),
        )
    }

    companion object {
        /**
         * Bounds the cause walk so that a long or cyclic cause chain cannot loop indefinitely.
         */
        private const val MAX_FAILURE_CAUSE_DEPTH = 16
        /**
         * Connection timeout is excluded here because an earlier branch maps it to Timeout.
         */
        private val NETWORK_ERROR_CODES = setOf(
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        )
        private val EXTRACTOR_ERROR_CODES = setOf(
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        )
    }
}
