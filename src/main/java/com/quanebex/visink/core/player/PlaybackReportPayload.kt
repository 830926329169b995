package com.quanebex.visink.core.player

import java.io.Serializable

/** 播放上报的不可变载荷。 */
data class PlaybackReportPayload(
    val kind: PlaybackReportKind,
    val itemId: String,
    val mediaSourceId: String?,
    val playSessionId: String?,
    val positionTicks: Long,
    val canSeek: Boolean,
    val isPaused: Boolean,
    val playMethod: StreamDecision,
    val audioStreamIndex: Int?,
    val subtitleStreamIndex: Int?
) : Serializable
