/*
 * Sits in the Media3 audio processor chain as a pass-through: onConfigure records the channel
 * count and sample rate and returns the format unchanged, and queueInput copies each non-empty
 * buffer to the output while updating the counters. Counters and format fields are read and
 * written only under lock, so snapshot returns values taken together.
 */
package com.quanebex.visink.ui.player

import androidx.media3.common.Format
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Forwards audio unchanged while counting buffers and those in which a byte,
 * sampled at a fixed stride, is non-zero.
 */
internal class Media3StrictPlaybackAudioProbe : BaseAudioProcessor() {
    private val lock = Any()
    private var bufferCount = 0L
    private var nonSilentBufferCount = 0L
    private var channelCount: Int? = null
    private var sampleRateHz: Int? = null

    override fun onConfigure(
        inputAudioFormat: AudioProcessor.AudioFormat,
    ): AudioProcessor.AudioFormat {
        synchronized(lock) {
            // Format.NO_VALUE is stored as null.
            channelCount = inputAudioFormat.channelCount.knownMedia3Value()
            sampleRateHz = inputAudioFormat.sampleRate.knownMedia3Value()
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // Empty buffers are neither counted nor copied.
        if (!inputBuffer.hasRemaining()) return
        // The scan runs outside the lock, and only the counter updates are synchronized.
        val hasBoundedNonZeroSignal = inputBuffer.containsNonZeroBoundedSample()
        synchronized(lock) {
            bufferCount += 1L
            if (hasBoundedNonZeroSignal) nonSilentBufferCount += 1L
        }
        // put consumes the input from position to limit, which marks it as fully processed, and
        // flip makes the copied bytes readable as output.
        val output = replaceOutputBuffer(inputBuffer.remaining())
        output.put(inputBuffer)
        (output as Buffer).flip()
    }

    fun snapshot(): Media3StrictPlaybackAudioProbeSnapshot = synchronized(lock) {
        Media3StrictPlaybackAudioProbeSnapshot(
            bufferCount = bufferCount,
            nonSilentBufferCount = nonSilentBufferCount.takeIf { bufferCount > 0L },
            channelCount = channelCount,
            sampleRateHz = sampleRateHz,
        )
    }

    private fun ByteBuffer.containsNonZeroBoundedSample(): Boolean {
        // Stride example: 4096 bytes gives 4096 / 256 = 16, checking every 16th byte, while 100
        // bytes gives 0, which is raised to 1 so that every byte is checked. Absolute get leaves
        // position unchanged.
        val sampledStride = (remaining() / MAX_SIGNAL_BYTES).coerceAtLeast(1)
        for (index in position() until limit() step sampledStride) {
            if (get(index).toInt() != 0) return true
        }
        return false
    }

    private fun Int.knownMedia3Value(): Int? = takeIf {
        it != Format.NO_VALUE
    }

    private companion object {
        /**
         * Sets the stride divisor, which keeps each scan to roughly this many byte reads.
         */
        const val MAX_SIGNAL_BYTES = 256
    }
}
