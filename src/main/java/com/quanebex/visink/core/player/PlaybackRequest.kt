/*
 * Holds the resolved payload handed to the player and derives two URL strings from it, one for
 * handoff and one built from the locator's string form.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

/**
 * The fully resolved playback payload handed to the player layer.
 */
data class PlaybackRequest(
    val itemId: String,
    val title: String,
    val itemType: String,
    val seriesId: String?,
    val mediaSourceId: String?,
    val streamUrl: String,
    val subtitleTracks: List<SubtitleTrack>,
    val audioTracks: List<AudioTrack>,
    val startPositionMs: Long,
    val headers: Map<String, String>,
    val playSessionId: String?,
    val decision: StreamDecision,
    val launchContext: PlaybackLaunchContext? = null,
    val resolveRequest: PlaybackResolveRequest? = null,
    val streamLocator: PlaybackStreamLocator? = null,
    val availableMediaSources: List<PlaybackMediaSourceOption> = emptyList(),
) : Serializable {
    /**
     * The locator's resolved URL wins even if streamUrl differs; streamUrl is used only when no
     * locator is set.
     */
    fun handoffStreamUrl(): String = streamLocator?.resolvedUrl() ?: streamUrl
    /**
     * With no locator and a blank streamUrl this returns an empty string instead of wrapping blank
     * input.
     */
    fun redactedStreamUrl(): String =
        streamLocator?.toString()
            ?: streamUrl.takeIf(String::isNotBlank)?.let { PlaybackStreamLocator.plain(it) }?.toString()
            ?: ""
}
