/*
 * Turns a PlaybackRequest and its media source options into display text and label/value rows for
 * the player's media-info UI, and keeps no state. orderedSources puts the active source first;
 * overlaySubtitle and versionSwitchContext both depend on it. The private qualityParts helper
 * combines MediaTechnicalDisplay labels for resolution, non-SDR dynamic range and Dolby audio, and
 * infoChips, overlaySubtitle and versionTag share it. Width, height, video range and the video
 * codec are read from the source first and from its first Video stream second. Missing values
 * become null, "-", an empty string or fixed fallback text.
 */
package com.quanebex.visink.core.player

import com.quanebex.visink.core.media.MediaTechnicalDisplay
import java.net.URI
import java.util.Locale

object PlayerMediaInfo {
    /**
     * Fixed texts that overlaySubtitle and overlayRating return in preview mode, whatever the
     * request holds.
     */
    const val PREVIEW_OVERLAY_SUBTITLE = "4K HDR · Dolby Atmos"
    const val PREVIEW_OVERLAY_RATING = "TV-MA"

    /**
     * Drops sources with a null or blank id and keeps only the first of any repeated id. The
     * source matching request.mediaSourceId then moves to the front, and the rest keep their
     * order. Example: ids [b, a, b, ""] with active id a give [a, b]. With no match, the filtered
     * list is returned unchanged.
     */
    fun orderedSources(request: PlaybackRequest): List<PlaybackMediaSourceOption> =
        request.availableMediaSources
            .filter { !it.id.isNullOrBlank() }
            .distinctBy { it.id }
            .let { sources ->
                val active = sources.firstOrNull { it.id == request.mediaSourceId }
                if (active == null) {
                    sources
                } else {
                    listOf(active) + sources.filterNot { it.id == active.id }
                }
            }

    /**
     * Takes the last path segment after both '/' and '\' separators, so "D:\Movies\film.mkv" gives
     * "film.mkv". It then falls back to the path of the redacted stream URL. A URI that fails to
     * parse becomes null through runCatching, and the fixed text is the last resort.
     */
    fun fileName(source: PlaybackMediaSourceOption?): String =
        source?.path
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() }
            ?: source?.streamLocator?.redactedUrl()
                ?.let { redactedUrl ->
                    runCatching { URI(redactedUrl).path }
                        .getOrNull()
                        ?.substringAfterLast('/')
                        ?.takeIf { it.isNotBlank() }
                }
            ?: "PlaybackInfo media source"

    fun infoChips(source: PlaybackMediaSourceOption?): List<String> {
        if (source == null) return emptyList()
        // Chip order is quality, video codec, audio codec, then bitrate. Absent entries are
        // skipped and equal strings appear once.
        return listOfNotNull(
            qualityParts(source).takeIf { it.isNotEmpty() }?.joinToString(" · "),
            source.videoCodec?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
            source.audioCodec?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
            bitrateText(source.bitrate),
        ).distinct()
    }

    fun overlaySubtitle(
        request: PlaybackRequest,
        isPreview: Boolean = false,
    ): String {
        if (isPreview) return PREVIEW_OVERLAY_SUBTITLE
        // An empty string, not null, when no source has a usable id.
        val source = orderedSources(request).firstOrNull() ?: return ""
        return listOfNotNull(
            qualityParts(source).takeIf { it.isNotEmpty() }?.joinToString(" · "),
            source.videoCodec?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
            source.audioCodec?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
    }

    fun overlayRating(
        request: PlaybackRequest,
        isPreview: Boolean = false,
    ): String? {
        if (isPreview) return PREVIEW_OVERLAY_RATING
        // Whitespace is trimmed; a blank or missing rating gives null, so the caller can hide the
        // badge.
        return request.launchContext
            ?.officialRating
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Joins the quality parts with spaces rather than " · ". When there are none, it falls back to
     * the source name, then the upper-cased container, then "MEDIA".
     */
    fun versionTag(source: PlaybackMediaSourceOption): String =
        qualityParts(source)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" ")
            ?: source.name?.takeIf { it.isNotBlank() }
            ?: source.container?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)
            ?: "MEDIA"

    fun versionDetail(source: PlaybackMediaSourceOption): String =
        listOfNotNull(
            source.container?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
            source.videoCodec?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
            source.audioCodec?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
            bitrateText(source.bitrate),
        ).distinct().joinToString(" · ")

    fun videoRows(
        source: PlaybackMediaSourceOption?,
        decision: StreamDecision,
        labels: PlayerMediaInfoLabels,
    ): List<PlayerMediaInfoRow> {
        // Only the first stream whose kind is "Video" (any case) is consulted; source-level fields
        // win over it where both exist.
        val video = source?.mediaStreams.orEmpty().firstOrNull { it.kind.equals("Video", ignoreCase = true) }
        return listOf(
            PlayerMediaInfoRow(
                labels.codec,
                listOfNotNull(
                    (source?.videoCodec ?: video?.codec)?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
                    video?.profile?.takeIf { it.isNotBlank() },
                ).joinToString(" ").ifBlank { "-" },
            ),
            PlayerMediaInfoRow(labels.container, source?.container?.uppercase(Locale.ROOT) ?: "-"),
            PlayerMediaInfoRow(labels.resolution, resolutionText(source) ?: "-"),
            PlayerMediaInfoRow(labels.bitrate, bitrateText(source?.bitrate ?: video?.bitrate) ?: "-"),
            PlayerMediaInfoRow(labels.frameRate, frameRateText(video?.frameRate) ?: "-"),
            PlayerMediaInfoRow(labels.dynamicRange, dynamicRangeText(source) ?: "-"),
            PlayerMediaInfoRow(labels.backend, decision.name),
        )
    }

    fun audioRows(
        source: PlaybackMediaSourceOption?,
        labels: PlayerMediaInfoLabels,
    ): List<PlayerMediaInfoRow> =
        source?.mediaStreams.orEmpty()
            .filter { it.kind.equals("Audio", ignoreCase = true) }
            .take(6)
            .map { stream ->
                PlayerMediaInfoRow(
                    label = if (stream.isDefault) labels.defaultTrack else labels.audioTrack(stream.id),
                    value = stream.displayTitle?.takeIf { it.isNotBlank() }
                        ?: stream.codec?.uppercase(Locale.ROOT)
                        ?: "-",
                )
            }

    fun subtitleRows(
        source: PlaybackMediaSourceOption?,
        labels: PlayerMediaInfoLabels,
    ): List<PlayerMediaInfoRow> =
        source?.mediaStreams.orEmpty()
            .filter { it.kind.equals("Subtitle", ignoreCase = true) }
            .take(6)
            .map { stream ->
                PlayerMediaInfoRow(
                    label = if (stream.isDefault) labels.defaultTrack else labels.subtitleTrack(stream.id),
                    value = stream.displayTitle?.takeIf { it.isNotBlank() }
                        ?: stream.codec?.uppercase(Locale.ROOT)
                        ?: "-",
                )
            }

    fun versionSwitchContext(
        request: PlaybackRequest,
        targetMediaSourceId: String,
        positionMs: Long,
    ): PlaybackLaunchContext? {
        // Returns null when nothing would change, the target is not among the usable ordered
        // sources, or there is no launch context to copy.
        if (targetMediaSourceId == request.mediaSourceId) return null
        if (orderedSources(request).none { it.id == targetMediaSourceId }) return null
        val launchContext = request.launchContext ?: return null
        // Keeps the first five fields, sets the position in ticks, automatic subtitle delivery
        // and the new source, and clears the other fields in between.
        return launchContext.copy(
            launchContext.component1(),
            launchContext.component2(),
            launchContext.component3(),
            launchContext.component4(),
            launchContext.component5(),
            resumeTicks = positionMs.coerceAtLeast(0L) * 10_000L,
            null,
            null,
            subtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
            mediaSourceId = targetMediaSourceId,
            null,
            null,
            null,
        )
    }

    /**
     * Null labels are dropped, and the dynamic-range label is omitted when it equals "SDR". For
     * audio, the stream codec wins over the source's audioCodec, the reverse of the width and
     * height order.
     */
    private fun qualityParts(source: PlaybackMediaSourceOption): List<String> {
        val video = source.mediaStreams.orEmpty().firstOrNull { it.kind.equals("Video", ignoreCase = true) }
        val audio = source.mediaStreams.orEmpty().firstOrNull { it.kind.equals("Audio", ignoreCase = true) }
        val name = source.name
        val width = source.width ?: video?.width
        val height = source.height ?: video?.height
        return listOfNotNull(
            MediaTechnicalDisplay.resolutionLabel(width = width, height = height, sourceName = name),
            MediaTechnicalDisplay.dynamicRangeDetailLabel(
                videoRange = source.videoRange ?: video?.videoRange,
                displayTitle = video?.displayTitle,
                profile = video?.profile,
                sourceName = name,
            ).takeIf { it != "SDR" },
            MediaTechnicalDisplay.dolbyAudioLabel(
                audioTitle = audio?.displayTitle,
                codec = audio?.codec ?: source.audioCodec,
                profile = audio?.profile,
                channelLayout = audio?.channelLayout,
            ),
        )
    }

    private fun resolutionText(source: PlaybackMediaSourceOption?): String? {
        val video = source?.mediaStreams.orEmpty().firstOrNull { it.kind.equals("Video", ignoreCase = true) }
        val width = source?.width ?: video?.width
        val height = source?.height ?: video?.height
        // Both dimensions must be positive. Example: 3840 and 2160 give "3840 × 2160"; a zero or
        // missing side gives null.
        return if (width != null && height != null && width > 0 && height > 0) {
            "$width × $height"
        } else {
            null
        }
    }

    private fun dynamicRangeText(source: PlaybackMediaSourceOption?): String? {
        val video = source?.mediaStreams.orEmpty().firstOrNull { it.kind.equals("Video", ignoreCase = true) }
        // A blank but non-null source range does not fall through to the stream's value; it yields
        // null.
        return (source?.videoRange ?: video?.videoRange).takeIf { !it.isNullOrBlank() }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator. Example: 8,500,000 becomes "8.5 Mbps";
     * zero, negative or null gives null.
     */
    private fun bitrateText(bitrate: Int?): String? =
        bitrate
            ?.takeIf { it > 0 }
            ?.let { String.format(Locale.ROOT, "%.1f Mbps", it / 1_000_000.0) }

    /**
     * Three decimals keep fractional rates visible. Example: 23.976 gives "23.976 fps".
     */
    private fun frameRateText(rate: Double?): String? =
        rate
            ?.takeIf { it > 0.0 }
            ?.let { String.format(Locale.ROOT, "%.3f fps", it) }
}
