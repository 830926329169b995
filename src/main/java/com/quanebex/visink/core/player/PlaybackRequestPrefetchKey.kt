/*
 * Builds a key describing a playback request, either from a resolve command or from next-up
 * rebuild input. Because it is a data class, two keys are equal only when the scope, item and
 * every track, bitrate and direct-play field all match.
 */
package com.quanebex.visink.core.player

data class PlaybackRequestPrefetchKey(
    val scope: PlaybackProviderScope,
    val itemId: String,
    val mediaSourceId: String?,
    val mediaSourceName: String?,
    val audioStreamIndex: Int?,
    val audioLanguage: String?,
    val subtitleStreamIndex: Int?,
    val subtitleLanguage: String?,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
    val maxStreamingBitrate: Long?,
    val preferDirectPlay: Boolean,
) {
    companion object {
        /**
         * The command's preferred names fill the name and language fields. preferDirectPlay is the
         * inverse of forceTranscoding, so a command with forceTranscoding = true gives
         * preferDirectPlay = false.
         */
        fun fromCommand(
            scope: PlaybackProviderScope,
            command: PlaybackResolveCommand,
        ) = PlaybackRequestPrefetchKey(
            scope = scope,
            itemId = command.itemId,
            mediaSourceId = command.mediaSourceId,
            mediaSourceName = command.preferredMediaSourceName,
            audioStreamIndex = command.audioStreamIndex,
            audioLanguage = command.preferredAudioLanguage,
            subtitleStreamIndex = command.subtitleStreamIndex,
            subtitleLanguage = command.preferredSubtitleLanguage,
            subtitleDeliveryPreference = command.subtitleDeliveryPreference,
            maxStreamingBitrate = command.maxStreamingBitrate,
            preferDirectPlay = command.forceTranscoding.not(),
        )

        /**
         * Track fields come from the optional selection. With no selection, every track field is
         * null and subtitle delivery falls back to Automatic. Bitrate and direct play always come
         * from the preferences.
         */
        fun nextUp(
            scope: PlaybackProviderScope,
            input: PlaybackRebuildInput.NextUp,
        ) = PlaybackRequestPrefetchKey(
            scope = scope,
            itemId = input.episode.id,
            mediaSourceId = input.selection?.mediaSourceId,
            mediaSourceName = input.selection?.mediaSourceName,
            audioStreamIndex = input.selection?.audioStreamIndex,
            audioLanguage = input.selection?.audioLanguage,
            subtitleStreamIndex = input.selection?.subtitleStreamIndex,
            subtitleLanguage = input.selection?.subtitleLanguage,
            subtitleDeliveryPreference = input.selection?.subtitleDeliveryPreference
                ?: PlaybackSubtitleDeliveryPreference.Automatic,
            maxStreamingBitrate = input.preferences.maxStreamingBitrate,
            preferDirectPlay = input.preferences.preferDirectPlay,
        )
    }
}
