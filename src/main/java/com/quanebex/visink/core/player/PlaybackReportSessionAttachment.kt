package com.quanebex.visink.core.player

/** coordinator 绑定结果。 */
data class PlaybackReportSessionAttachment(
    val coordinator: PlaybackReportCoordinator,
    val wasCreated: Boolean
)
