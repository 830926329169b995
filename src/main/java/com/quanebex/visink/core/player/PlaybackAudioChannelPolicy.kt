/*
 * Picks the output channel count as the largest of the sink, HDMI, decoder and passthrough hints,
 * clamped to the range 2..8.
 */
package com.quanebex.visink.core.player

/**
 * 解析保守的播放器输出声道数。
 */
object PlaybackAudioChannelPolicy {
    fun maxOutputChannelCount(
        reportedSinkChannels: Int,
        hdmiDeviceChannels: Int? = null,
        decoderMaxChannels: Int? = null,
        passthroughSurround: Boolean = false,
    ): Int {
        val floor = reportedSinkChannels.coerceAtLeast(2)
        // A null or non-positive hint counts as 0, so it never raises the result.
        val hdmi = hdmiDeviceChannels?.takeIf { it > 0 } ?: 0
        val decoder = decoderMaxChannels?.takeIf { it > 0 }?.coerceAtMost(8) ?: 0
        val passthrough = if (passthroughSurround) 6 else 0
        return maxOf(floor, hdmi, decoder, passthrough).coerceIn(2, 8)
    }
}
