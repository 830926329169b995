package com.quanebex.visink.core.player

/** 播放上报的时钟快照。 */
data class PlaybackReportClock(
    val positionMs: Long,
    val isPaused: Boolean
)
