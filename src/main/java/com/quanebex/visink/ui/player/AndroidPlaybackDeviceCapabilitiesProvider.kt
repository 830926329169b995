/*
 * Builds one device-capabilities snapshot for playback decisions from four sources: the platform
 * decoder list, Media3 audio sink capabilities, HDMI output devices and the default display's HDR
 * support. The snapshot is captured lazily, under a lock, on the first snapshot call. Later calls
 * return that same object, so device changes made afterwards are not reflected. If one codec probe
 * fails, only that codec's entry is dropped; any other failure during capture yields the unknown
 * snapshot instead.
 */
package com.quanebex.visink.ui.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain
import android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
import android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
import android.media.MediaCodecInfo.CodecProfileLevel.VP9Profile0
import android.media.MediaCodecInfo.CodecProfileLevel.VP9Profile1
import android.media.MediaCodecInfo.CodecProfileLevel.VP9Profile2
import android.media.MediaCodecInfo.CodecProfileLevel.VP9Profile3
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Display

import androidx.media3.exoplayer.audio.AudioCapabilities

import com.quanebex.visink.core.player.PlaybackAudioChannelPolicy
import com.quanebex.visink.core.player.PlaybackCodecCapability
import com.quanebex.visink.core.player.PlaybackCodecKind
import com.quanebex.visink.core.player.PlaybackDeviceCapabilities
import com.quanebex.visink.core.player.PlaybackDeviceCapabilitiesProvider
import com.quanebex.visink.core.player.PlaybackHdrType

/**
 * Normalizes Android MediaCodec and HDMI capability probes into one snapshot.
 *
 * Implementation captures a device snapshot once on first access and caches it.
 */
internal class AndroidPlaybackDeviceCapabilitiesProvider(context: Context) :
    PlaybackDeviceCapabilitiesProvider {
    /**
     * The application context is kept rather than the one passed in, and it serves
     * AudioCapabilities and the system-service lookups.
     */
    private val appContext = context.applicationContext
    /**
     * SYNCHRONIZED makes concurrent first callers wait for a single capture. Because capture falls
     * back to the unknown snapshot instead of throwing, that fallback is also kept for the
     * provider's lifetime.
     */
    private val cached: PlaybackDeviceCapabilities by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { capture() }

    override fun snapshot(): PlaybackDeviceCapabilities = cached

    private fun capture(): PlaybackDeviceCapabilities = runCatching {
        // Encoders are filtered out below. Each decoder then contributes one entry per supported
        // MIME type it can describe; for example, a decoder listing video/avc and video/hevc
        // yields two entries.
        val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        val codecs =
            codecInfos.asSequence().filterNot { it.isEncoder }
                .flatMap { codecInfo ->
                    codecInfo.supportedTypes.asSequence().mapNotNull { mimeType ->
                        codecInfo.toPlaybackCapability(mimeType)
                    }
                }
                .toList()
        val audioCapabilities = AudioCapabilities.getCapabilities(appContext)
        // Keeps the MIME type of each listed encoding the Media3 sink reports support for. For
        // example, if only AC3 and E-AC3 pass, the set is {audio/ac3, audio/eac3}, which also
        // makes passthroughSurround true below.
        val passthrough =
            PASSTHROUGH_ENCODINGS.mapNotNull { (encoding, mimeType) ->
                mimeType.takeIf { audioCapabilities.supportsEncoding(encoding) }
            }.toSet()
        val hdrTypes = captureHdrTypes()
        // The channel policy receives three inputs: the sink's reported count, the largest HDMI
        // output count, and the largest count among audio decoders that report one. The subtitle
        // format sets are fixed lists, not probed. isAuthoritative is true only when at least one
        // decoder entry was produced.
        PlaybackDeviceCapabilities(
            codecCapabilities = codecs,
            hdrTypes = hdrTypes,
            passthroughAudioMimeTypes = passthrough,
            maxAudioChannelCount = PlaybackAudioChannelPolicy.maxOutputChannelCount(
                reportedSinkChannels = audioCapabilities.maxChannelCount,
                hdmiDeviceChannels = hdmiOutputMaxChannelCount(),
                decoderMaxChannels = codecs
                    .filter { it.kind == PlaybackCodecKind.Audio }
                    .mapNotNull { it.maxChannelCount }
                    .maxOrNull(),
                passthroughSurround = passthrough.any { it == "audio/ac3" || it == "audio/eac3" },
            ),
            externalSubtitleFormats = setOf("srt", "vtt", "ass", "ssa"),
            embeddedSubtitleFormats = setOf("srt", "vtt", "ass", "ssa", "pgs", "pgssub", "dvdsub"),
            isAuthoritative = codecs.isNotEmpty(),
        )
    }.getOrElse { PlaybackDeviceCapabilities.unknown() }

    /**
     * Returns null for MIME types outside video/ and audio/, when the matching video or audio
     * capabilities are missing, and when getCapabilitiesForType throws. A single limit that fails
     * to read becomes a null field instead of dropping the whole entry.
     */
    private fun MediaCodecInfo.toPlaybackCapability(mimeType: String): PlaybackCodecCapability? =
        runCatching {
            val info = getCapabilitiesForType(mimeType)
            when {
                mimeType.startsWith("video/", ignoreCase = true) -> {
                    val video = info.videoCapabilities ?: return null
                    // Only profiles recognised by profileName survive, and repeats across profile
                    // levels collapse because the result is a set.
                    PlaybackCodecCapability(
                        mimeType = mimeType,
                        kind = PlaybackCodecKind.Video,
                        profiles = info.profileLevels.mapNotNull { profileName(mimeType, it.profile) }.toSet(),
                        maxWidth = runCatching { video.supportedWidths.upper }.getOrNull(),
                        maxHeight = runCatching { video.supportedHeights.upper }.getOrNull(),
                        maxFrameRate = runCatching {
                            video.supportedFrameRates.upper.toInt().toDouble()
                        }.getOrNull(),
                    )
                }

                mimeType.startsWith("audio/", ignoreCase = true) -> {
                    // If maxInputChannelCount cannot be read, maxChannelCount stays null, and such
                    // entries are skipped when the decoder maximum is computed.
                    val audio = info.audioCapabilities ?: return null
                    PlaybackCodecCapability(
                        mimeType = mimeType,
                        kind = PlaybackCodecKind.Audio,
                        maxChannelCount = runCatching { audio.maxInputChannelCount }.getOrNull(),
                    )
                }

                else -> null
            }
        }.getOrNull()

    /**
     * Returns the highest channel count advertised by any HDMI, HDMI ARC or HDMI eARC output; for
     * example, devices listing [2, 6] and [2, 8] give 8. It returns null when the audio service is
     * absent, no such device is attached, or every matching device reports empty channel counts.
     */
    private fun hdmiOutputMaxChannelCount(): Int? {
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return null
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .asSequence()
            .filter { device ->
                device.type == AudioDeviceInfo.TYPE_HDMI ||
                    device.type == AudioDeviceInfo.TYPE_HDMI_ARC ||
                    device.type == AudioDeviceInfo.TYPE_HDMI_EARC
            }
            .mapNotNull { it.channelCounts.maxOrNull() }
            .maxOrNull()
    }

    /**
     * Maps the default display's HDR types onto PlaybackHdrType and drops platform types with no
     * counterpart. A missing display service or default display gives an empty set.
     */
    private fun captureHdrTypes(): Set<PlaybackHdrType> {
        val displayManager = appContext.getSystemService(DisplayManager::class.java) ?: return emptySet()
        @Suppress("DEPRECATION")
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: return emptySet()
        @Suppress("DEPRECATION")
        return display.hdrCapabilities.supportedHdrTypes.toList().mapNotNull { hdrType ->
            when (hdrType) {
                Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> PlaybackHdrType.DolbyVision
                Display.HdrCapabilities.HDR_TYPE_HDR10 -> PlaybackHdrType.Hdr10
                Display.HdrCapabilities.HDR_TYPE_HLG -> PlaybackHdrType.Hlg
                Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> PlaybackHdrType.Hdr10Plus
                else -> null
            }
        }.toSet()
    }

    /**
     * Names only the AVC, HEVC and VP9 profiles listed here; their other profiles and all other
     * MIME types give null. AV1 maps every profile to "main", so an AV1 decoder with any profile
     * level reports {"main"}.
     */
    private fun profileName(mimeType: String, profile: Int): String? = when {
        mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) -> {
            when (profile) {
                AVCProfileBaseline -> "baseline"
                AVCProfileMain -> "main"
                AVCProfileHigh -> "high"
                AVCProfileHigh10 -> "high10"
                else -> null
            }
        }

        mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) -> {
            when (profile) {
                HEVCProfileMain -> "main"
                HEVCProfileMain10 -> "main10"
                else -> null
            }
        }

        mimeType.equals(MediaFormat.MIMETYPE_VIDEO_VP9, ignoreCase = true) -> {
            when (profile) {
                VP9Profile0 -> "0"
                VP9Profile1 -> "1"
                VP9Profile2 -> "2"
                VP9Profile3 -> "3"
                else -> null
            }
        }

        mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AV1, ignoreCase = true) -> "main"
        else -> null
    }

    private companion object {
        /**
         * Pairs each platform encoding constant with the MIME type recorded when the sink supports
         * it. Only the AC3 and E-AC3 entries feed the surround passthrough flag given to the
         * channel policy.
         */
        val PASSTHROUGH_ENCODINGS = mapOf(
            AudioFormat.ENCODING_AC3 to "audio/ac3",
            AudioFormat.ENCODING_E_AC3 to "audio/eac3",
            AudioFormat.ENCODING_DTS to "audio/vnd.dts",
            AudioFormat.ENCODING_DTS_HD to "audio/vnd.dts.hd",
            AudioFormat.ENCODING_DOLBY_TRUEHD to "audio/true-hd",
        )
    }
}
