/*
 * Turns the detail screen's state into a flat list of cards, in order: every active version, then
 * the selected version's audio tracks, then its subtitle tracks. Each card's rows pass through
 * rows(), which drops any null or blank value. So the formatting helpers return null for missing
 * or non-positive numbers, and that removes the row. Card ids join the kind, the source id and,
 * for tracks, the stream index. The selected flag compares the version id with the selected
 * source, or the track index with the current audio or subtitle stream.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailMediaInfoSelection
import com.quanebex.visink.core.detail.ItemDetailMediaSource
import com.quanebex.visink.core.detail.ItemDetailMediaStream
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.media.MediaTechnicalDisplay
import java.util.Locale

/**
 * Builds the media-info panels of the active item: one per version, then one per audio and
 * subtitle track of the selected version. Rows without a value are left out.
 */
internal object ItemDetailMediaInfoBuilder {
    fun build(context: Context, state: ItemDetailUiState): List<ItemDetailMediaInfoPanel> {
        // Without a selected version the result is empty, even when active versions exist.
        val source = state.selectedMediaSource ?: return emptyList()
        // Versions come from all active sources, not just the selected one; only the card whose id
        // equals the selected source's id is marked selected.
        val versions = state.activeMediaSources.map { version ->
            ItemDetailMediaInfoPanel(
                id = "version:${version.id}",
                eyebrow = context.getString(R.string.item_detail_version),
                selected = version.id == source.id,
                rows = versionRows(context, version),
                selection = ItemDetailMediaInfoSelection.Version(version.id),
            )
        }
        // Codec joins the upper-cased codec and any Dolby label with " · ". When both are null the
        // empty join result is dropped as blank. Channels prefer the layout text and otherwise
        // fall back to a count such as "6 ch".
        val audio = source.audioStreams.map { stream ->
            ItemDetailMediaInfoPanel(
                id = "audio:${source.id}:${stream.index}",
                eyebrow = context.getString(R.string.item_detail_audio),
                selected = stream.index == state.currentAudioStream?.index,
                rows = rows(
                    context,
                    R.string.item_detail_media_track to stream.title,
                    R.string.item_detail_media_language to stream.language,
                    R.string.item_detail_media_codec to listOfNotNull(
                        stream.codec?.uppercase(Locale.ROOT),
                        dolbyAudioLabel(stream),
                    ).joinToString(" · "),
                    R.string.item_detail_media_channels to
                        (stream.channelLayout ?: stream.channels?.let { "$it ch" }),
                    R.string.item_detail_media_bitrate to bitrateText(stream.bitrate),
                ),
                selection = ItemDetailMediaInfoSelection.Audio(source.id, stream.index),
            )
        }
        // Forced and external rows show the localized yes only when the flag is true; false yields
        // null and the row is omitted.
        val subtitles = source.subtitleStreams.map { stream ->
            ItemDetailMediaInfoPanel(
                id = "subtitle:${source.id}:${stream.index}",
                eyebrow = context.getString(R.string.item_detail_subtitle),
                selected = stream.index == state.currentSubtitleStream?.index,
                rows = rows(
                    context,
                    R.string.item_detail_media_track to stream.title,
                    R.string.item_detail_media_language to stream.language,
                    R.string.item_detail_media_format to stream.codec?.uppercase(Locale.ROOT),
                    R.string.item_detail_media_forced to
                        context.getString(R.string.item_detail_media_yes).takeIf { stream.isForced },
                    R.string.item_detail_media_external to
                        context.getString(R.string.item_detail_media_yes).takeIf { stream.isExternal },
                ),
                selection = ItemDetailMediaInfoSelection.Subtitle(source.id, stream.index),
            )
        }
        // This concatenation fixes the display order: versions, then audio, then subtitles.
        return versions + audio + subtitles
    }

    /** Binary units with one decimal, e.g. 5_368_709_120 gives "5.0 GB"; null for no size. */
    fun formatFileSize(bytes: Long): String? {
        // Zero or negative sizes give null, which drops the size row.
        if (bytes <= 0L) return null
        // The threshold is one binary gigabyte. For example, 734_003_200 bytes is about 0.68 GiB,
        // so it falls to the MB branch as 734003200 / 1048576 = "700 MB".
        val gib = bytes / (1024.0 * 1024.0 * 1024.0)
        return if (gib >= 1.0) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            String.format(Locale.US, "%.1f GB", gib)
        } else {
            String.format(Locale.US, "%.0f MB", bytes / (1024.0 * 1024.0))
        }
    }

    /**
     * Used by the audio codec row, where listOfNotNull discards a null result.
     */
    fun dolbyAudioLabel(stream: ItemDetailMediaStream): String? =
        MediaTechnicalDisplay.dolbyAudioLabel(stream.title, stream.codec, stream.profile, stream.channelLayout)

    /**
     * Only the first video stream feeds the resolution, codec, range and fallback bitrate rows.
     */
    private fun versionRows(context: Context, source: ItemDetailMediaSource): List<ItemDetailMediaInfoPanel.Row> {
        val video = source.videoStreams.firstOrNull()
        // The file name is the last segment after either '/' or '\\', so "D:\\Films\\Movie.mkv"
        // gives "Movie.mkv". A null path, or one ending in a separator, falls back to the title.
        // Resolution needs both width and height. The codec row joins codec and profile with a
        // space. Bitrate prefers the source's value over the video stream's.
        return rows(
            context,
            R.string.item_detail_media_file to
                (source.path?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf { it.isNotBlank() } ?: source.title),
            R.string.item_detail_media_resolution to
                if (video?.width != null && video.height != null) "${video.width}×${video.height}" else null,
            R.string.item_detail_media_codec to
                listOfNotNull(video?.codec?.uppercase(Locale.ROOT), video?.profile).joinToString(" "),
            R.string.item_detail_media_dynamic_range to video?.videoRange,
            R.string.item_detail_media_container to source.container?.uppercase(Locale.ROOT),
            R.string.item_detail_media_size to source.sizeBytes?.let(::formatFileSize),
            R.string.item_detail_media_bitrate to bitrateText(source.bitrate ?: video?.bitrate),
        )
    }

    /**
     * Keeps the given order; each label is a string resource resolved only for rows that survive.
     */
    private fun rows(context: Context, vararg entries: Pair<Int, String?>): List<ItemDetailMediaInfoPanel.Row> =
        entries.mapNotNull { (label, value) ->
            value?.takeIf { it.isNotBlank() }?.let { ItemDetailMediaInfoPanel.Row(context.getString(label), it) }
        }

    /**
     * Decimal megabits: 8_500_000 gives "8.5 Mbps"; null or non-positive gives null.
     */
    private fun bitrateText(bitrate: Int?): String? =
        bitrate?.takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f Mbps", it / 1_000_000.0) }
}
