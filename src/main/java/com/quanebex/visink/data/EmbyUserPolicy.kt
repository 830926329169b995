package com.quanebex.visink.data

/**
 * 用户转码及播放策略。
 *
 * 控制用户是否启用重新封装(remux)、视频转码和音频转码。
 */
data class EmbyUserPolicy(
    val EnablePlaybackRemuxing: Boolean? = null,
    val EnableVideoPlaybackTranscoding: Boolean? = null,
    val EnableAudioPlaybackTranscoding: Boolean? = null,
)
