/*
 * Builds Media3 renderer factories whose codec choice depends on a hardware-decode flag. The
 * production and strict QA factories both pass through configure, so both get the same codec
 * selector and decoder fallback. The QA factory also wraps codec adapter creation so that each
 * Surface-bound codec is asked for SDR output before it is created. It also replaces the audio
 * sink with one that advertises only 16-bit PCM with up to 8 channels and runs the caller's extra
 * audio processors.
 */
package com.quanebex.visink.ui.player

import android.content.Context
import android.media.AudioFormat
import android.media.MediaFormat
import android.os.Build
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/** Decoder selection and renderer configuration for Media3 playback. */
internal object Media3DecoderPolicy {
    /**
     * Only ENCODING_PCM_16BIT is listed, so the sink reports no passthrough support for encoded
     * audio formats, and such audio has to be decoded to PCM.
     */
    private val STRICT_QA_PCM_AUDIO_CAPABILITIES =
        @Suppress("DEPRECATION")
        AudioCapabilities(intArrayOf(AudioFormat.ENCODING_PCM_16BIT), 8)

    /**
     * PREFER_SOFTWARE sorts software decoders first but still keeps hardware decoders in the list
     * as later choices.
     */
    fun selector(hardwareDecodeEnabled: Boolean): MediaCodecSelector =
        if (hardwareDecodeEnabled) MediaCodecSelector.DEFAULT else MediaCodecSelector.PREFER_SOFTWARE

    /**
     * With decoder fallback on, a renderer whose first codec fails to initialise tries the next
     * codec from the selector's list. The same factory is returned for chaining.
     */
    fun configure(factory: DefaultRenderersFactory, hardwareDecodeEnabled: Boolean): DefaultRenderersFactory =
        factory
            .setMediaCodecSelector(selector(hardwareDecodeEnabled))
            .setEnableDecoderFallback(true)

    fun createProductionRenderersFactory(
        context: Context,
        hardwareDecodeEnabled: Boolean,
    ): DefaultRenderersFactory = configure(DefaultRenderersFactory(context), hardwareDecodeEnabled)

    fun createStrictQaRenderersFactory(
        context: Context,
        hardwareDecodeEnabled: Boolean,
        vararg extraAudioProcessors: AudioProcessor,
    ): DefaultRenderersFactory = object : DefaultRenderersFactory(context) {
        override fun getCodecAdapterFactory(): MediaCodecAdapter.Factory {
            val delegate = super.getCodecAdapterFactory()
            // The format key must be set before delegate.createAdapter, because the delegate
            // configures the codec from configuration.mediaFormat. Reversing the two calls would
            // create the codec without the SDR request.
            return MediaCodecAdapter.Factory { configuration ->
                requestSdrTransfer(configuration)
                delegate.createAdapter(configuration)
            }
        }

        // Float output and playback params are passed through from the caller, while capabilities
        // are fixed. The extra processors run in the order given, and an empty vararg gives no
        // extra processors.
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
        ): AudioSink =
            @Suppress("DEPRECATION")
            DefaultAudioSink.Builder()
                .setAudioCapabilities(STRICT_QA_PCM_AUDIO_CAPABILITIES)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(extraAudioProcessors)
                .build()
    }.let { configure(it, hardwareDecodeEnabled) }

    internal fun requestSdrTransfer(configuration: MediaCodecAdapter.Configuration) {
        // Only codecs rendering to a Surface are affected. On Android 12+ this asks the
        // decoder to output SDR when it can respect the request.
        if (configuration.surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            configuration.mediaFormat.setInteger(
                MediaFormat.KEY_COLOR_TRANSFER_REQUEST,
                MediaFormat.COLOR_TRANSFER_SDR_VIDEO,
            )
        }
    }
}
