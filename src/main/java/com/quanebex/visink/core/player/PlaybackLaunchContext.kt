/*
 * Holds everything needed to start playback of one item: which item and session, display text,
 * chosen streams, transcoding flags, neighbouring items, episode chain and chapters. Only the
 * stream, transcoding, resume and media-source fields reach the server, through toResolveRequest.
 * Because it implements Serializable, every nested type it holds must also be serializable.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

/**
 * Only itemId, sessionRef, displayTitle and sourceRoute are required; everything else defaults to
 * null, false, Automatic or an empty list.
 */
data class PlaybackLaunchContext(
    val itemId: String,
    val sessionRef: PlaybackSessionRef,
    val displayTitle: String,
    val displaySubtitle: String? = null,
    val sourceRoute: String,
    val resumeTicks: Long? = null,
    val audioStreamIndex: Int? = null,
    val subtitleStreamIndex: Int? = null,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
    val mediaSourceId: String? = null,
    val preferredMediaSourceName: String? = null,
    val preferredAudioLanguage: String? = null,
    val preferredSubtitleLanguage: String? = null,
    val forceTranscoding: Boolean = false,
    val forceVideoEncoding: Boolean = false,
    val nextItemId: String? = null,
    val prevItemId: String? = null,
    val nextDisplayTitle: String? = null,
    val nextDisplaySubtitle: String? = null,
    val nextOverview: String? = null,
    val nextImageUrl: String? = null,
    val episodeChain: List<PlaybackEpisodeChainEntry> = emptyList(),
    val chapters: List<PlaybackChapterEntry> = emptyList(),
    val officialRating: String? = null,
) : Serializable {
    /**
     * The bitrate cap is not stored in the context, so each caller passes its own, or null.
     */
    fun toResolveRequest(maxStreamingBitrate: Long? = null): PlaybackResolveRequest {
        // Stream indexes go through PlaybackSelectionPolicy rather than being sent as stored, and
        // forceTranscoding becomes enableTranscoding. Preferred names and languages, neighbour
        // items, chapters and rating are not forwarded.
        return PlaybackResolveRequest(
            itemId = itemId,
            audioStreamIndex = PlaybackSelectionPolicy.serverAudioStreamIndex(audioStreamIndex),
            subtitleStreamIndex = PlaybackSelectionPolicy.serverSubtitleStreamIndex(subtitleStreamIndex),
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            enableTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
            startPositionTicks = resumeTicks,
            mediaSourceId = mediaSourceId,
            maxStreamingBitrate = maxStreamingBitrate,
        )
    }
}
