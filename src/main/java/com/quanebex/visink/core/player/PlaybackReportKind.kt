package com.quanebex.visink.core.player

/** 播放上报类型。 */
enum class PlaybackReportKind { Started, Progress, Stopped }
