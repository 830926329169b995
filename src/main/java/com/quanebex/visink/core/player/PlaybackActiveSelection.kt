/*
 * Records which audio and subtitle streams are active for a request, turning list positions into
 * numeric stream ids, languages and a subtitle delivery preference. A negative subtitle position
 * means subtitles are off and becomes -1.
 */
package com.quanebex.visink.core.player

data class PlaybackActiveSelection(
    val audioStreamIndex: Int?,
    val subtitleStreamIndex: Int?,
    val preferredAudioLanguage: String?,
    val preferredSubtitleLanguage: String?,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
) {
    companion object {
        fun from(request: PlaybackRequest, audioTrackIndex: Int, subtitleTrackIndex: Int): PlaybackActiveSelection {
            val activeAudio = request.audioTracks.getOrNull(audioTrackIndex)
            val activeSubtitle = request.subtitleTracks.getOrNull(subtitleTrackIndex)
            // For example, subtitle position -1 finds no track and gives -1. A valid position
            // whose id is not numeric gives null, as does a non-negative position past the end of
            // the list.
            val activeSubtitleIndex = activeSubtitle?.id?.toIntOrNull() ?: if (subtitleTrackIndex < 0) -1 else null
            return PlaybackActiveSelection(
                audioStreamIndex = activeAudio?.id?.toIntOrNull(),
                subtitleStreamIndex = activeSubtitleIndex,
                preferredAudioLanguage = activeAudio?.language,
                preferredSubtitleLanguage = activeSubtitle?.language,
                subtitleDeliveryPreference = if (activeSubtitleIndex == null || activeSubtitleIndex == -1) {
                    // When no subtitle stream is resolved, or subtitles are off, the launch
                    // context's preference is ignored.
                    PlaybackSubtitleDeliveryPreference.Automatic
                } else {
                    request.launchContext?.subtitleDeliveryPreference ?: PlaybackSubtitleDeliveryPreference.Automatic
                },
            )
        }
    }
}
