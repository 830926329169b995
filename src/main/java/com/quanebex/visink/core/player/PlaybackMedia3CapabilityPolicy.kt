/*
 * Decides whether Media3 can play a progressive stream. It first checks the container against deny
 * and allow lists, then maps the video and audio codecs to MIME requirements and asks the platform
 * decoder probe about each. Any Unsupported answer wins. The result is Supported only when both
 * probes return Supported. A non-progressive class, an unlisted container or an unmapped codec
 * gives Unknown.
 */
package com.quanebex.visink.core.player

internal object PlaybackMedia3CapabilityPolicy {
    private val PROGRESSIVE_CLASSES = setOf(
        PlaybackMediaClass.StaticProgressive,
        PlaybackMediaClass.GeneratedProgressive,
    )
    private val KNOWN_UNSUPPORTED_CONTAINERS = setOf("iso", "bdmv", "bluray", "rm", "rmvb")
    private val KNOWN_MEDIA3_CONTAINERS = setOf(
        "mp4", "m4v", "mov", "mkv", "matroska", "webm",
        "ts", "m2ts", "mts", "mpegts", "mpg", "mpeg", "vob",
        "avi", "flv", "ogg", "ogv", "asf", "wmv",
    )

    // MIME type for audio codecs that Media3 cannot decode, so the decoder probe reports them unsupported.
    private const val MEDIA3_UNSUPPORTED_AUDIO_MARKER = "audio/x-unsupported-on-media3"

    private fun normalizeToken(value: String?): String = value.normalizeToken()

    fun evaluate(
        facts: PlaybackMediaCapabilityFacts,
        decoderProbe: PlaybackPlatformDecoderProbe,
    ): PlaybackCapabilityVerdict {
        if (facts.mediaClass !in PROGRESSIVE_CLASSES) {
            return PlaybackCapabilityVerdict.Unknown
        }

        // A denied container is rejected without probing; a container in neither set returns
        // Unknown before any codec lookup.
        when (normalizeToken(facts.container)) {
            in KNOWN_UNSUPPORTED_CONTAINERS -> return PlaybackCapabilityVerdict.Unsupported
            !in KNOWN_MEDIA3_CONTAINERS -> return PlaybackCapabilityVerdict.Unknown
        }

        val videoRequirement = videoRequirement(facts) ?: return PlaybackCapabilityVerdict.Unknown
        // Video is probed before audio is mapped, so unsupported video is reported as Unsupported
        // even when the audio codec is unrecognised.
        val videoVerdict = decoderProbe.evaluate(videoRequirement)
        if (videoVerdict == PlaybackCapabilityVerdict.Unsupported) {
            return videoVerdict
        }

        // An unmapped audio codec gives Unknown even after video was probed as Supported.
        val audioRequirement = audioRequirement(facts.audioCodec) ?: return PlaybackCapabilityVerdict.Unknown
        val audioVerdict = decoderProbe.evaluate(audioRequirement)
        if (audioVerdict == PlaybackCapabilityVerdict.Unsupported) {
            return audioVerdict
        }

        // Mixed results, such as video Supported and audio Unknown, fall through to Unknown.
        if (
            videoVerdict == PlaybackCapabilityVerdict.Supported &&
            audioVerdict == PlaybackCapabilityVerdict.Supported
        ) {
            return PlaybackCapabilityVerdict.Supported
        }
        return PlaybackCapabilityVerdict.Unknown
    }

    internal fun videoRequirement(facts: PlaybackMediaCapabilityFacts): PlaybackCodecRequirement? {
        val codec = normalizeToken(facts.videoCodec)
        val range = normalizeToken(facts.videoRange)
        val mimeType = when {
            "dovi" in range || "dolbyvision" in range || range == "dv" -> "video/dolby-vision"
            codec in setOf("h264", "avc", "avc1") -> "video/avc"
            codec in setOf("h265", "hevc", "hev1", "hvc1") -> "video/hevc"
            codec in setOf("vp9", "vp09") -> "video/x-vnd.on2.vp9"
            codec in setOf("vp8", "vp08") -> "video/x-vnd.on2.vp8"
            codec in setOf("av1", "av01") -> "video/av01"
            codec in setOf("mpeg2video", "mpeg2") -> "video/mpeg2"
            codec in setOf("mpeg4", "mp4v") -> "video/mp4v-es"
            codec in setOf("vc1", "wvc1") -> "video/wvc1"
            else -> return null
        }
        // Zero or negative dimensions and NaN, infinite or non-positive frame rates become null,
        // so the probe only receives plausible values; videoRange is passed through without
        // normalisation.
        return PlaybackCodecRequirement(
            mimeType = mimeType,
            width = facts.width?.takeIf { it > 0 },
            height = facts.height?.takeIf { it > 0 },
            frameRate = facts.frameRate?.takeIf { it.isFinite() && it > 0.0 },
            videoRange = facts.videoRange,
        )
    }

    internal fun audioRequirement(codecValue: String?): PlaybackCodecRequirement? {
        // The result is a MIME type only, with no dimensions. Both "mp3" and "mpeg" map to
        // audio/mpeg, and tokens not listed here give null.
        val mimeType = when (normalizeToken(codecValue)) {
            "aac", "mp4a" -> "audio/mp4a-latm"
            "ac3" -> "audio/ac3"
            "eac3", "eac3joc" -> "audio/eac3"
            "mp3" -> "audio/mpeg"
            "mp2" -> "audio/mpeg-L2"
            "mpeg" -> "audio/mpeg"
            "opus" -> "audio/opus"
            "flac" -> "audio/flac"
            "vorbis" -> "audio/vorbis"
            "pcm", "pcms16le", "pcms24le" -> "audio/raw"
            "truehd", "mlp" -> "audio/true-hd"
            "dts", "dca" -> "audio/vnd.dts"
            "dtshd", "dtsma" -> "audio/vnd.dts.hd"
            "alac", "wmapro", "pcmbluray" -> MEDIA3_UNSUPPORTED_AUDIO_MARKER
            else -> return null
        }
        return PlaybackCodecRequirement(mimeType = mimeType)
    }
}
