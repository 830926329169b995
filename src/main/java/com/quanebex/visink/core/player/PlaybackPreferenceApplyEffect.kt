package com.quanebex.visink.core.player

/** 用户播放偏好改变后应施加到当前 Session 的动作。 */
data class PlaybackPreferenceApplyEffect(
    /** 播放策略变化，需要重新解析播放。 */
    val requiresPlaybackResolve: Boolean = false,
    /** 可即时应用的字幕缩放比例；无需应用时为 null。 */
    val subtitleScalePercent: Int? = null,
)
