/*
 * Decides how a subtitle or audio track change should be applied: inline on the current stream, by
 * rebuilding playback, or rejected. Each entry point turns the track's id into a numeric stream
 * index and carries over the other track's current state unchanged. Server burn-in on either the
 * current or the target subtitle forces a rebuild, and a missing exact inline target also forces
 * one. An id that is not an integer yields a Reject plan through the shared rejected helper.
 */
package com.quanebex.visink.core.player

internal object PlaybackTrackSwitchPolicy {
    fun subtitle(
        target: SubtitleTrack?,
        currentAudioStreamIndex: Int?,
        currentSubtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
        exactInlineTargetAvailable: Boolean,
    ): PlaybackTrackSwitchPlan {
        // A null target turns subtitles off. This needs a Rebuild only when the current preference
        // is ServerBurnIn, and the preference always resets to Automatic.
        if (target == null) {
            val removingServerSubtitle =
                currentSubtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn
            return PlaybackTrackSwitchPlan(
                mode = if (removingServerSubtitle) PlaybackTrackSwitchMode.Rebuild else PlaybackTrackSwitchMode.Inline,
                audioStreamIndex = currentAudioStreamIndex,
                subtitleStreamIndex = null,
                subtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
                forceTranscoding = false,
            )
        }
        // A non-numeric id such as "ext-1" rejects the switch, keeping the current audio index
        // with no subtitle index and Automatic delivery.
        val targetStreamIndex = target.id.toIntOrNull() ?: return rejected(currentAudioStreamIndex)
        val requiresServerBurnIn = target.deliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn
        val leavingServerSubtitle =
            currentSubtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn
        // Inline needs all three conditions. For example, a target with Automatic delivery, a
        // current Automatic preference and an exact inline target gives Inline, while a
        // ServerBurnIn target gives Rebuild with forceTranscoding true.
        val inline = !requiresServerBurnIn && !leavingServerSubtitle && exactInlineTargetAvailable
        return PlaybackTrackSwitchPlan(
            mode = if (inline) PlaybackTrackSwitchMode.Inline else PlaybackTrackSwitchMode.Rebuild,
            audioStreamIndex = currentAudioStreamIndex,
            subtitleStreamIndex = targetStreamIndex,
            subtitleDeliveryPreference = target.deliveryPreference,
            forceTranscoding = requiresServerBurnIn,
        )
    }

    fun audio(
        target: AudioTrack,
        currentSubtitleStreamIndex: Int?,
        currentSubtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
        exactInlineTargetAvailable: Boolean,
    ): PlaybackTrackSwitchPlan {
        // On a bad id the plan keeps the current subtitle index and preference, and the audio
        // index is null.
        val targetStreamIndex = target.id.toIntOrNull()
            ?: return rejected(
                currentSubtitleStreamIndex = currentSubtitleStreamIndex,
                currentSubtitleDeliveryPreference = currentSubtitleDeliveryPreference,
            )
        // Audio never goes inline without an exact target, and every Rebuild here sets
        // forceTranscoding.
        return PlaybackTrackSwitchPlan(
            mode = if (exactInlineTargetAvailable) PlaybackTrackSwitchMode.Inline else PlaybackTrackSwitchMode.Rebuild,
            audioStreamIndex = targetStreamIndex,
            subtitleStreamIndex = currentSubtitleStreamIndex,
            subtitleDeliveryPreference = currentSubtitleDeliveryPreference,
            forceTranscoding = !exactInlineTargetAvailable,
        )
    }

    /**
     * Fields the caller omits default to null or Automatic.
     */
    private fun rejected(
        currentAudioStreamIndex: Int? = null,
        currentSubtitleStreamIndex: Int? = null,
        currentSubtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
    ): PlaybackTrackSwitchPlan = PlaybackTrackSwitchPlan(
        mode = PlaybackTrackSwitchMode.Reject,
        audioStreamIndex = currentAudioStreamIndex,
        subtitleStreamIndex = currentSubtitleStreamIndex,
        subtitleDeliveryPreference = currentSubtitleDeliveryPreference,
        forceTranscoding = false,
    )
}
