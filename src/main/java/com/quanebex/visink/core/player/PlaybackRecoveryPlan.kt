package com.quanebex.visink.core.player

/** 播放恢复计划。 */
data class PlaybackRecoveryPlan(
    val forceTranscoding: Boolean,
    val usesFallback: Boolean,
    val forceVideoEncoding: Boolean = false
)
