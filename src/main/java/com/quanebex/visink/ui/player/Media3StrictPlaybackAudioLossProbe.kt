package com.quanebex.visink.ui.player

/**
 * Counts audio underruns; a snapshot reports the larger of this count and the
 * decoder's lost-buffer count.
 */
internal class Media3StrictPlaybackAudioLossProbe {
    private var underrunCount = 0L
    private val lock = Any()

    fun recordUnderrun() = synchronized(lock) {
        underrunCount += 1L
    }

    /**
     * Negative decoder counts are treated as zero, so the result is never negative.
     */
    fun snapshot(decoderLostBuffers: Long): Long = synchronized(lock) {
        maxOf(decoderLostBuffers.coerceAtLeast(0L), underrunCount)
    }
}
