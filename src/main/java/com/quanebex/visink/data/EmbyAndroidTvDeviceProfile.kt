/*
 * Turns a PlaybackDeviceCapabilities snapshot into the nested map structure of an Emby device
 * profile. build is the entry point and fills each profile section from directPlayProfiles,
 * transcodingProfiles, codecProfiles and subtitleProfiles. Those methods take fixed candidate
 * lists of codec or format names and keep only those the device reports it can handle. Video and
 * audio checks go through supportedVideoCodecs and supportedAudioCodecs, which look names up in
 * the two MIME tables below. The object holds no mutable state, and every call builds new maps.
 */
package com.quanebex.visink.data

import android.media.MediaFormat
import androidx.annotation.VisibleForTesting
import com.quanebex.visink.core.player.PlaybackCodecCapability
import com.quanebex.visink.core.player.PlaybackCodecKind
import com.quanebex.visink.core.player.PlaybackDeviceCapabilities
import com.quanebex.visink.core.player.PlaybackHdrType
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import java.util.Locale

/**
 * Builds an Emby-compatible device profile from the device's playback capabilities.
 */
object EmbyAndroidTvDeviceProfile {
    /**
     * Serves as MaxStaticBitrate in every profile, and as MaxStreamingBitrate when build receives
     * no ceiling (140 Mbps).
     */
    const val UNLIMITED_STATIC_BITRATE: Long = 140_000_000L

    /**
     * A candidate absent from this table can never be reported as supported, because
     * supportedVideoCodecs treats a missing MIME type as unsupported.
     */
    private val VIDEO_CODEC_MIMES = mapOf(
        "h264" to MediaFormat.MIMETYPE_VIDEO_AVC,
        "hevc" to MediaFormat.MIMETYPE_VIDEO_HEVC,
        "vp8" to MediaFormat.MIMETYPE_VIDEO_VP8,
        "vp9" to MediaFormat.MIMETYPE_VIDEO_VP9,
        "av1" to MediaFormat.MIMETYPE_VIDEO_AV1,
    )
    /**
     * codecProfiles uses this reverse lookup to turn a device-reported MIME type back into a codec
     * name. Reported types are lowercased before the lookup, so keys must stay in the casing used
     * here.
     */
    private val VIDEO_MIME_CODECS = VIDEO_CODEC_MIMES.entries.associate { (codec, mime) -> mime to codec }

    /**
     * The dts, dtshd and truehd entries are literal strings. supportsAudioMime only accepts them
     * if the capabilities report exactly these strings.
     */
    private val AUDIO_CODEC_MIMES = mapOf(
        "aac" to MediaFormat.MIMETYPE_AUDIO_AAC,
        "ac3" to MediaFormat.MIMETYPE_AUDIO_AC3,
        "eac3" to MediaFormat.MIMETYPE_AUDIO_EAC3,
        "mp3" to MediaFormat.MIMETYPE_AUDIO_MPEG,
        "flac" to MediaFormat.MIMETYPE_AUDIO_FLAC,
        "opus" to MediaFormat.MIMETYPE_AUDIO_OPUS,
        "vorbis" to MediaFormat.MIMETYPE_AUDIO_VORBIS,
        "dts" to "audio/vnd.dts",
        "dtshd" to "audio/vnd.dts.hd",
        "truehd" to "audio/true-hd",
    )
    /**
     * This is the audio counterpart of VIDEO_MIME_CODECS and is also only used by codecProfiles.
     */
    private val AUDIO_MIME_CODECS = AUDIO_CODEC_MIMES.entries.associate { (codec, mime) -> mime to codec }

    /**
     * Example: maxStreamingBitrate = null gives MaxStreamingBitrate 140_000_000. A value of
     * 20_000_000 is passed through unchanged, while MaxStaticBitrate stays 140_000_000.
     */
    fun build(
        maxStreamingBitrate: Long?,
        requiresVideoEncoding: Boolean,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
        capabilities: PlaybackDeviceCapabilities = PlaybackDeviceCapabilities.androidTvBaseline(),
        minTranscodeAudioChannels: Int = 2,
    ): Map<String, Any?> {
        // Without a configured ceiling, streaming falls back to the static-playback limit.
        val effectiveMaxStreamingBitrate = maxStreamingBitrate
            ?: UNLIMITED_STATIC_BITRATE

        // mutableMapOf keeps insertion order, so the keys come out in the order listed.
        // ContainerProfiles and ResponseProfiles are always empty.
        return mutableMapOf<String, Any?>(
            "Name" to "VisInk Android TV",
            "MaxStaticBitrate" to UNLIMITED_STATIC_BITRATE,
            "MaxStreamingBitrate" to effectiveMaxStreamingBitrate,
            "MusicStreamingTranscodingBitrate" to 384_000L,
            "DirectPlayProfiles" to directPlayProfiles(capabilities),
            "TranscodingProfiles" to transcodingProfiles(
                requiresVideoEncoding,
                capabilities,
                minTranscodeAudioChannels = minTranscodeAudioChannels,
            ),
            "ContainerProfiles" to emptyList<Map<String, Any?>>(),
            "CodecProfiles" to codecProfiles(capabilities),
            "SubtitleProfiles" to subtitleProfiles(subtitleDeliveryPreference, capabilities),
            "ResponseProfiles" to emptyList<Map<String, Any?>>(),
        )
    }

    @VisibleForTesting
    internal fun directPlayProfiles(
        capabilities: PlaybackDeviceCapabilities = PlaybackDeviceCapabilities.androidTvBaseline(),
    ): List<Map<String, Any?>> = buildList {
        // videoDirectPlayProfile returns null when no video or no audio candidate is supported,
        // and ?.let(::add) then skips that container.
        videoDirectPlayProfile(
            capabilities = capabilities,
            container = "mp4,m4v,mov",
            videoCandidates = listOf("h264", "hevc", "av1"),
            audioCandidates = listOf("aac", "ac3", "eac3", "mp3", "flac", "opus"),
        )?.let(::add)
        videoDirectPlayProfile(
            capabilities = capabilities,
            container = "mkv",
            videoCandidates = listOf("h264", "hevc", "vp8", "vp9", "av1"),
            audioCandidates = listOf("aac", "ac3", "eac3", "mp3", "flac", "opus", "dts", "dtshd", "truehd"),
        )?.let(::add)
        videoDirectPlayProfile(
            capabilities = capabilities,
            container = "webm",
            videoCandidates = listOf("vp8", "vp9", "av1"),
            audioCandidates = listOf("opus", "vorbis"),
        )?.let(::add)
        videoDirectPlayProfile(
            capabilities = capabilities,
            container = "ts",
            videoCandidates = listOf("h264", "hevc"),
            audioCandidates = listOf("aac", "ac3", "eac3"),
        )?.let(::add)

        // Audio container names are chosen from decoder support for the matching codec, not from
        // any container capability.
        val audioContainers = mutableListOf<String>()
        if (capabilities.supportsAudioMime(MediaFormat.MIMETYPE_AUDIO_MPEG)) audioContainers.add("mp3")
        if (capabilities.supportsAudioMime(MediaFormat.MIMETYPE_AUDIO_AAC)) audioContainers.add("aac")
        if (capabilities.supportsAudioMime(MediaFormat.MIMETYPE_AUDIO_FLAC)) audioContainers.add("flac")
        // ogg is listed if either Opus or Vorbis decodes.
        if (capabilities.supportsAudioMime(MediaFormat.MIMETYPE_AUDIO_OPUS) ||
            capabilities.supportsAudioMime(MediaFormat.MIMETYPE_AUDIO_VORBIS)
        ) audioContainers.add("ogg")
        // If no audio codec decodes, the audio profile is omitted entirely rather than sent with
        // an empty Container.
        if (audioContainers.isNotEmpty()) {
            add(
                mapOf(
                    "Container" to audioContainers.joinToString(","),
                    "Type" to "Audio",
                ),
            )
        }
    }

    @VisibleForTesting
    internal fun transcodingProfiles(
        requiresVideoEncoding: Boolean,
        capabilities: PlaybackDeviceCapabilities = PlaybackDeviceCapabilities.androidTvBaseline(),
        minTranscodeAudioChannels: Int = 2,
    ): List<Map<String, Any?>> {
        // Advertise every decodable candidate video codec; forced encoding is limited to H.264.
        val videoCandidates = if (requiresVideoEncoding) {
            listOf("h264")
        } else {
            listOf("h264", "hevc")
        }
        // supportedVideoCodecs keeps candidate order, so h264 is listed ahead of hevc when both
        // decode.
        val videoCodec = supportedVideoCodecs(capabilities, videoCandidates)
        // With maxAudioChannelCount 6 and ac3, eac3 and aac all decodable, AudioCodec becomes
        // "ac3,eac3,aac". With 2 channels it becomes "aac,ac3,eac3".
        val audioCodec = supportedAudioCodecs(
            capabilities,
            // Surround codecs first when the device reports at least six channels.
            if (capabilities.maxAudioChannelCount >= 6) listOf("ac3", "eac3", "aac", "mp3")
            else listOf("aac", "ac3", "eac3", "mp3"),
        )

        // A transcoding target needs at least one video and one audio codec; otherwise no
        // transcoding profile is produced at all.
        if (videoCodec.isEmpty() || audioCodec.isEmpty()) return emptyList()

        // The value is clamped to 2..8 and sent as a string. Device 6, minimum 2 gives "6". Device
        // 1, minimum 2 gives "2". Device 10 gives "8".
        val maxTranscodeChannels = maxOf(capabilities.maxAudioChannelCount, minTranscodeAudioChannels)
            .coerceIn(2, 8)
            .toString()

        // This is a mutable linkedMapOf so that EnableSubtitlesInManifest can be added below
        // without rebuilding the map.
        val primary = linkedMapOf<String, Any?>(
            "Container" to "ts",
            "Type" to "Video",
            "VideoCodec" to videoCodec,
            "AudioCodec" to audioCodec,
            "Protocol" to "hls",
            "Context" to "Streaming",
            "MaxAudioChannels" to maxTranscodeChannels,
            "MinSegments" to "2",
            "BreakOnNonKeyFrames" to true,
        )

        // When encoding is forced, only the HLS profile is returned, with subtitles kept out of
        // the manifest, and the remux fallbacks are skipped.
        if (requiresVideoEncoding) {
            primary["EnableSubtitlesInManifest"] = false
            return listOf(primary)
        }

        // The fallbacks allow only h264/hevc video and aac audio, independent of the wider audio
        // list used for the HLS profile.
        val directPlaySubtitleVideoCodecs = supportedVideoCodecs(capabilities, listOf("h264", "hevc"))
        val progressiveAudioCodec = supportedAudioCodecs(capabilities, listOf("aac"))
        // Both lists must be non-empty; otherwise neither the mkv nor the ts fallback is added.
        val directPlaySubtitleFallback = if (
            directPlaySubtitleVideoCodecs.isNotEmpty() &&
            progressiveAudioCodec.isNotEmpty()
        ) {
            listOf(
                progressiveRemux(
                    container = "mkv",
                    videoCodecs = directPlaySubtitleVideoCodecs,
                    audioCodecs = progressiveAudioCodec,
                    maxAudioChannels = maxTranscodeChannels,
                ),
                progressiveRemux(
                    container = "ts",
                    videoCodecs = directPlaySubtitleVideoCodecs,
                    audioCodecs = progressiveAudioCodec,
                    maxAudioChannels = maxTranscodeChannels,
                ),
            )
        } else {
            emptyList()
        }

        // The HLS profile always comes first, ahead of the mkv and then ts fallbacks.
        return listOf(primary) + directPlaySubtitleFallback
    }

    /**
     * Differs from the HLS profile in using the http protocol and having no MinSegments. The
     * channel limit is the same string computed in transcodingProfiles.
     */
    private fun progressiveRemux(
        container: String,
        videoCodecs: String,
        audioCodecs: String,
        maxAudioChannels: String,
    ): Map<String, Any?> = linkedMapOf(
        "Container" to container,
        "Type" to "Video",
        "VideoCodec" to videoCodecs,
        "AudioCodec" to audioCodecs,
        "Protocol" to "http",
        "Context" to "Streaming",
        "MaxAudioChannels" to maxAudioChannels,
        "BreakOnNonKeyFrames" to true,
    )

    @VisibleForTesting
    internal fun subtitleProfiles(
        preference: PlaybackSubtitleDeliveryPreference,
        capabilities: PlaybackDeviceCapabilities = PlaybackDeviceCapabilities.androidTvBaseline(),
    ): List<Map<String, String>> = when (preference) {
        PlaybackSubtitleDeliveryPreference.Automatic -> buildList {
            listOf("srt", "vtt", "ass", "ssa")
                .filter(capabilities.externalSubtitleFormats::contains)
                .forEach { add(mapOf("Format" to it, "Method" to "External")) }
            // pgs, pgssub and dvdsub are offered only as Embed, never as External.
            listOf("srt", "vtt", "pgs", "pgssub", "dvdsub", "ass", "ssa")
                .filter(capabilities.embeddedSubtitleFormats::contains)
                .forEach { add(mapOf("Format" to it, "Method" to "Embed")) }
        }
        PlaybackSubtitleDeliveryPreference.NativeRender -> buildList {
            listOf("srt", "vtt", "ass", "ssa")
                .filter(capabilities.externalSubtitleFormats::contains)
                .forEach { add(mapOf("Format" to it, "Method" to "External")) }
            listOf("srt", "vtt", "pgs", "pgssub", "dvdsub", "ass", "ssa")
                .filter(capabilities.embeddedSubtitleFormats::contains)
                .forEach { add(mapOf("Format" to it, "Method" to "Embed")) }
        }
        // ServerBurnIn ignores capabilities and returns a fixed list of Encode entries, some
        // formats appearing under several spellings. Formats not in this list get no subtitle
        // profile here.
        PlaybackSubtitleDeliveryPreference.ServerBurnIn -> listOf(
            mapOf("Format" to "pgs", "Method" to "Encode"),
            mapOf("Format" to "pgssub", "Method" to "Encode"),
            mapOf("Format" to "hdmv_pgs_subtitle", "Method" to "Encode"),
            mapOf("Format" to "dvdsub", "Method" to "Encode"),
            mapOf("Format" to "dvd_subtitle", "Method" to "Encode"),
            mapOf("Format" to "vobsub", "Method" to "Encode"),
            mapOf("Format" to "dvbsub", "Method" to "Encode"),
            mapOf("Format" to "dvb_subtitle", "Method" to "Encode"),
            mapOf("Format" to "eia_608", "Method" to "Encode"),
            mapOf("Format" to "eia608", "Method" to "Encode"),
            mapOf("Format" to "cea608", "Method" to "Encode"),
            mapOf("Format" to "cea-608", "Method" to "Encode"),
        )
    }

    @VisibleForTesting
    internal fun codecProfiles(capabilities: PlaybackDeviceCapabilities): List<Map<String, Any?>> = buildList {
        // groupBy merges several rows for the same codec, such as two decoders, into one profile.
        // Groups follow the order in which each codec first appears.
        capabilities.codecCapabilities
            .asSequence()
            .filter { it.kind == PlaybackCodecKind.Video }
            .mapNotNull { capability ->
                VIDEO_MIME_CODECS[capability.mimeType.lowercase(Locale.ROOT)]?.let { it to capability }
            }
            .groupBy({ it.first }, { it.second })
            .forEach { (codec, rows) ->
                add(
                    mapOf(
                        "Type" to "Video",
                        "Codec" to codec,
                        "Conditions" to videoCodecConditions(rows, capabilities.hdrTypes),
                    ),
                )
            }

        capabilities.codecCapabilities
            .asSequence()
            .filter { it.kind == PlaybackCodecKind.Audio }
            .mapNotNull { capability ->
                AUDIO_MIME_CODECS[capability.mimeType.lowercase(Locale.ROOT)]?.let { it to capability }
            }
            .groupBy({ it.first }, { it.second })
            .forEach { (codec, rows) ->
                val maxChannels = rows.mapNotNull { it.maxChannelCount }.maxOrNull()
                    ?: capabilities.maxAudioChannelCount
                add(
                    mapOf(
                        "Type" to "VideoAudio",
                        "Codec" to codec,
                        "Conditions" to listOf(
                            condition("LessThanEqual", "AudioChannels", maxChannels.toString()),
                        ),
                    ),
                )
            }
    }

    /**
     * Both codec strings are comma-joined in candidate order; null signals that the container has
     * nothing playable.
     */
    private fun videoDirectPlayProfile(
        capabilities: PlaybackDeviceCapabilities,
        container: String,
        videoCandidates: List<String>,
        audioCandidates: List<String>,
    ): Map<String, Any?>? {
        val videoCodec = supportedVideoCodecs(capabilities, videoCandidates)
        val audioCodec = supportedAudioCodecs(capabilities, audioCandidates)
        if (videoCodec.isEmpty() || audioCodec.isEmpty()) return null
        return mapOf(
            "Container" to container,
            "Type" to "Video",
            "VideoCodec" to videoCodec,
            "AudioCodec" to audioCodec,
        )
    }

    /**
     * Width and height limits are maxima taken independently across rows, so they can come from
     * different decoders. Rows with 1920x1080 and 3840x2160 give Width ≤ 3840 and Height ≤ 2160.
     */
    private fun videoCodecConditions(
        rows: List<PlaybackCodecCapability>,
        hdrTypes: Set<PlaybackHdrType>,
    ): List<Map<String, Any?>> = buildList {
        rows.mapNotNull { it.maxWidth }.maxOrNull()?.let {
            add(condition("LessThanEqual", "Width", it.toString()))
        }
        rows.mapNotNull { it.maxHeight }.maxOrNull()?.let {
            add(condition("LessThanEqual", "Height", it.toString()))
        }

        // Profiles and levels from all rows are merged, deduplicated and kept in first-seen order.
        // An empty union adds no condition.
        rows.flatMap { it.profiles }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.let {
                add(condition("EqualsAny", "VideoProfile", it.joinToString(",")))
            }

        rows.flatMap { it.levels }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.let {
                add(condition("EqualsAny", "VideoLevel", it.joinToString(",")))
            }

        // SDR is always allowed, and HDR types are appended in a fixed order, so the
        // VideoRangeType condition is added for every codec. For example, Hdr10 and Hlg give
        // "SDR,HDR10,HLG".
        val ranges = mutableListOf("SDR")
        if (PlaybackHdrType.Hdr10 in hdrTypes) ranges += "HDR10"
        if (PlaybackHdrType.Hdr10Plus in hdrTypes) ranges += "HDR10Plus"
        if (PlaybackHdrType.Hlg in hdrTypes) ranges += "HLG"
        if (PlaybackHdrType.DolbyVision in hdrTypes) ranges += "DOVI"
        add(condition("EqualsAny", "VideoRangeType", ranges.joinToString(",")))
    }

    /**
     * Every condition is marked IsRequired = false.
     */
    private fun condition(
        comparison: String,
        property: String,
        value: String,
    ): Map<String, Any?> = mapOf(
        "Condition" to comparison,
        "Property" to property,
        "Value" to value,
        "IsRequired" to false,
    )

    /**
     * Returns an empty string when nothing matches, and callers test for that with isEmpty. A
     * candidate missing from the table yields null, which fails the == true check.
     */
    private fun supportedVideoCodecs(
        capabilities: PlaybackDeviceCapabilities,
        candidates: List<String>,
    ): String = candidates
        .filter { candidate -> VIDEO_CODEC_MIMES[candidate]?.let(capabilities::supportsVideoMime) == true }
        .joinToString(",")

    /**
     * Works like supportedVideoCodecs but uses AUDIO_CODEC_MIMES and supportsAudioMime.
     */
    private fun supportedAudioCodecs(
        capabilities: PlaybackDeviceCapabilities,
        candidates: List<String>,
    ): String = candidates
        .filter { candidate -> AUDIO_CODEC_MIMES[candidate]?.let(capabilities::supportsAudioMime) == true }
        .joinToString(",")
}
