package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * 用户转码及播放策略。
 *
 * 控制用户是否启用重新封装(remux)、视频转码和音频转码。
 */
data class EmbyUserPolicy(
    @SerializedName("EnablePlaybackRemuxing") val enablePlaybackRemuxing: Boolean? = null,
    @SerializedName("EnableVideoPlaybackTranscoding") val enableVideoPlaybackTranscoding: Boolean? = null,
    @SerializedName("EnableAudioPlaybackTranscoding") val enableAudioPlaybackTranscoding: Boolean? = null,
)
