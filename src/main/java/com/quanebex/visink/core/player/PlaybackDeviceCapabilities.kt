/*
 * Describes what a playback device can decode and render, and decides whether a stream requirement
 * is Supported, Unsupported or Unknown. The evaluate method runs in a fixed order: it checks
 * authority, then matches the MIME type against codec entries and the passthrough list, then
 * checks the HDR range, and finally checks each matching entry's size and frame-rate limits. The
 * companion offers a fixed baseline profile and a non-authoritative fallback. Private extensions
 * handle normalization and the per-entry limit check.
 */
package com.quanebex.visink.core.player

data class PlaybackDeviceCapabilities(
    val codecCapabilities: List<PlaybackCodecCapability>,
    val hdrTypes: Set<PlaybackHdrType>,
    val passthroughAudioMimeTypes: Set<String>,
    val maxAudioChannelCount: Int,
    val externalSubtitleFormats: Set<String>,
    val embeddedSubtitleFormats: Set<String>,
    val isAuthoritative: Boolean = true
) {
    /**
     * Example: a requirement of " AUDIO/AC3" normalizes to "audio/ac3" and matches a baseline
     * codec entry, so it goes on to the range and limit checks. The passthrough list is consulted
     * only when no codec entry matches.
     */
    fun evaluate(requirement: PlaybackCodecRequirement): PlaybackCapabilityVerdict {
        // A non-authoritative snapshot answers Unknown rather than guessing, so a snapshot from
        // unknown() never yields Supported or Unsupported here.
        if (!isAuthoritative) {
            return PlaybackCapabilityVerdict.Unknown
        }

        val mimeType = requirement.mimeType.normalizedMime()
        // Both sides are trimmed and lowercased, so " Video/HEVC" matches "video/hevc". The entry
        // kind is not checked at this point.
        val matchingCapabilities = codecCapabilities.filter { it.mimeType.normalizedMime() == mimeType }
        // A MIME type that is only in the passthrough list counts as Supported, and the HDR and
        // size checks are skipped on that path.
        if (matchingCapabilities.isEmpty()) {
            return if (passthroughAudioMimeTypes.map { it.normalizedMime() }.contains(mimeType)) {
                PlaybackCapabilityVerdict.Supported
            } else {
                PlaybackCapabilityVerdict.Unsupported
            }
        }

        // This check runs for any matched MIME type, audio included, whenever the requirement
        // carries a video range.
        if (!supportsVideoRange(requirement.videoRange)) {
            return PlaybackCapabilityVerdict.Unsupported
        }

        // One matching entry within its limits is enough for Supported.
        return if (matchingCapabilities.any { it.supports(requirement) }) {
            PlaybackCapabilityVerdict.Supported
        } else {
            PlaybackCapabilityVerdict.Unsupported
        }
    }

    /**
     * Only video-kind entries count, and passthrough types are ignored. isAuthoritative is not
     * consulted.
     */
    fun supportsVideoMime(mimeType: String): Boolean {
        val normalized = mimeType.normalizedMime()
        return codecCapabilities.any {
            it.kind == PlaybackCodecKind.Video && it.mimeType.normalizedMime() == normalized
        }
    }

    /**
     * Unlike the video check, a passthrough type alone is enough to return true.
     */
    fun supportsAudioMime(mimeType: String): Boolean {
        val normalized = mimeType.normalizedMime()
        return codecCapabilities.any {
            it.kind == PlaybackCodecKind.Audio && it.mimeType.normalizedMime() == normalized
        } || passthroughAudioMimeTypes.any { it.normalizedMime() == normalized }
    }

    /**
     * The token drops underscores, hyphens and spaces, so "Dolby Vision" becomes "dolbyvision" and
     * "HDR_10" becomes "hdr10". A plus sign is kept, so "HDR10+" matches. Null, empty or unlisted
     * values such as "sdr" impose no HDR requirement.
     */
    private fun supportsVideoRange(videoRange: String?): Boolean {
        val required = when (videoRange.normalizedToken()) {
            "hdr10" -> PlaybackHdrType.Hdr10
            "hdr10plus", "hdr10+" -> PlaybackHdrType.Hdr10Plus
            "hlg" -> PlaybackHdrType.Hlg
            "dv", "dovi", "dolbyvision" -> PlaybackHdrType.DolbyVision
            else -> return true
        }
        return required in hdrTypes
    }

    companion object {
        /**
         * A fixed profile, not read from the hardware. Every video entry is capped at 3840x2160
         * and 60 fps, every audio entry at 8 channels, and all four HDR types are claimed.
         */
        fun androidTvBaseline(): PlaybackDeviceCapabilities {
            return PlaybackDeviceCapabilities(
                codecCapabilities = listOf(
                    video("video/avc", setOf("baseline", "main", "high")),
                    video("video/hevc", setOf("main", "main10")),
                    video("video/x-vnd.on2.vp8", setOf("0")),
                    video("video/x-vnd.on2.vp9", setOf("0", "2")),
                    video("video/av01", setOf("main")),
                    audio("audio/mp4a-latm", channels = 8),
                    audio("audio/ac3", channels = 8),
                    audio("audio/eac3", channels = 8),
                    audio("audio/mpeg", channels = 8),
                    audio("audio/flac", channels = 8),
                    audio("audio/opus", channels = 8),
                    audio("audio/vorbis", channels = 8),
                    audio("audio/vnd.dts", channels = 8),
                    audio("audio/vnd.dts.hd", channels = 8),
                    audio("audio/true-hd", channels = 8),
                    audio("audio/raw", channels = 8)
                ),
                hdrTypes = setOf(
                    PlaybackHdrType.Hdr10,
                    PlaybackHdrType.Hdr10Plus,
                    PlaybackHdrType.Hlg,
                    PlaybackHdrType.DolbyVision
                ),
                passthroughAudioMimeTypes = setOf(
                    "audio/ac3",
                    "audio/eac3",
                    "audio/vnd.dts",
                    "audio/vnd.dts.hd",
                    "audio/true-hd"
                ),
                maxAudioChannelCount = 8,
                externalSubtitleFormats = setOf("srt", "vtt", "ass", "ssa"),
                embeddedSubtitleFormats = setOf("srt", "vtt", "ass", "ssa", "pgs", "pgssub", "dvdsub")
            )
        }

        /**
         * Subtitle sets stay populated for callers that read them directly, but evaluate returns
         * Unknown for this snapshot.
         */
        fun unknown(): PlaybackDeviceCapabilities {
            return PlaybackDeviceCapabilities(
                codecCapabilities = emptyList(),
                hdrTypes = emptySet(),
                passthroughAudioMimeTypes = emptySet(),
                maxAudioChannelCount = 2,
                externalSubtitleFormats = setOf("srt", "vtt", "ass", "ssa"),
                embeddedSubtitleFormats = setOf("srt", "vtt", "ass", "ssa"),
                isAuthoritative = false
            )
        }

        private fun video(mimeType: String, profiles: Set<String>): PlaybackCodecCapability {
            return PlaybackCodecCapability(
                mimeType = mimeType,
                kind = PlaybackCodecKind.Video,
                profiles = profiles,
                maxWidth = 3840,
                maxHeight = 2160,
                maxFrameRate = 60.0
            )
        }

        private fun audio(mimeType: String, channels: Int): PlaybackCodecCapability {
            return PlaybackCodecCapability(
                mimeType = mimeType,
                kind = PlaybackCodecKind.Audio,
                maxChannelCount = channels
            )
        }
    }
}

/**
 * Audio entries pass without any check, so maxChannelCount is not compared here. A limit applies
 * only when both the requirement and the entry carry it. For example, width 4096 against 3840
 * fails, while a null width is skipped.
 */
private fun PlaybackCodecCapability.supports(requirement: PlaybackCodecRequirement): Boolean {
    if (kind == PlaybackCodecKind.Audio) return true

    val requiredWidth = requirement.width
    val supportedWidth = maxWidth
    val requiredHeight = requirement.height
    val supportedHeight = maxHeight
    val requiredFrameRate = requirement.frameRate
    val supportedFrameRate = maxFrameRate
    val exceedsWidth = requiredWidth != null && supportedWidth != null && requiredWidth > supportedWidth
    val exceedsHeight = requiredHeight != null && supportedHeight != null && requiredHeight > supportedHeight
    val exceedsFrameRate = requiredFrameRate != null &&
        supportedFrameRate != null &&
        requiredFrameRate > supportedFrameRate

    return !exceedsWidth && !exceedsHeight && !exceedsFrameRate
}

/**
 * Trimming and lowercasing only; parameters such as codecs strings are left in place.
 */
private fun String.normalizedMime(): String = trim().lowercase()

private fun String?.normalizedToken(): String {
    return this
        .orEmpty()
        .trim()
        .lowercase()
        .replace("_", "")
        .replace("-", "")
        .replace(" ", "")
}
