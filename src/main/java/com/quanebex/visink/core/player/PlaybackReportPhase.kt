package com.quanebex.visink.core.player

/** 播放上报生命周期阶段。 */
enum class PlaybackReportPhase { Idle, Running, Paused, Stopped }
