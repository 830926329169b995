package com.quanebex.visink.core.player

import java.io.Serializable

/** 播放端的分集投影。 */
data class PlaybackEpisodeChainEntry(
    val id: String,
    val episodeNumber: Int?,
    val title: String,
) : Serializable
