/*
 * Describes a closeable source with a local playback URL and lists of audio and subtitle track
 * ids. By default it has no external subtitles and reports no failure kind.
 */
package com.quanebex.visink.core.player

import java.io.Closeable

interface LibVlcPlaybackSource : Closeable {
    val localPlaybackUrl: String
    val audioTrackIds: List<String>
    val subtitleTrackIds: List<String>
    val externalSubtitles: List<LibVlcExternalSubtitle>
        get() = emptyList()

    fun consumeFailureKind(): PlaybackBackendFailureKind? = null
}
