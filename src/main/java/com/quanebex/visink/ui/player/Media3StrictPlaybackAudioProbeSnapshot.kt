/*
 * Values read together from the audio probe under its lock.
 */
package com.quanebex.visink.ui.player

internal data class Media3StrictPlaybackAudioProbeSnapshot(
    val bufferCount: Long,
    val nonSilentBufferCount: Long?,
    val channelCount: Int?,
    val sampleRateHz: Int?,
)
