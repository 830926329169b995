/*
 * Forces transcoding when a track has six or more channels or a TrueHD/MLP codec.
 */
package com.quanebex.visink.core.player

import java.io.IOException

/**
 * 判定音频是否必须强制转码后才送往当前播放器。
 */
object PlaybackAudioDeliveryPolicy {
    /**
     * 达到此声道数即视为环绕声轨道。
     */
    private const val SURROUND_CHANNEL_FLOOR = 6

    /**
     * 规范化后的 Dolby TrueHD（含 MLP）codec 标识。
     */
    private val TRUEHD_TOKENS = setOf("truehd", "mlp", "audiotruehd", "audiotruehdmlp")

    /**
     * A null channel count counts as 0, so only the codec test applies; for example, "TrueHD"
     * normalizes to truehd and matches.
     */
    @Throws(IOException::class)
    fun requiresForcedTranscode(
        codec: String?,
        channels: Int? = null,
    ): Boolean = (channels ?: 0) >= SURROUND_CHANNEL_FLOOR || codec.normalizeToken() in TRUEHD_TOKENS
}
