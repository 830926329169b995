/*
 * Fills a player overlay with details about the media sources of a playback request: a header with
 * eyebrow, title, file name, info chips and poster, three spec panels for video, audio and
 * subtitles, and a row of version buttons. show orders the sources and picks the active one. It
 * then binds the header, the specs and the versions in turn, makes the root visible, and posts
 * scaling and focus until after layout. When the preview flag is set, fixed sample values replace
 * the request data. Each binder clears its container before adding views, so calling show again
 * rebuilds the overlay instead of stacking views.
 */
package com.quanebex.visink.ui.player

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import coil.load
import coil.size.ViewSizeResolver
import com.quanebex.visink.R
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.player.PlaybackMediaSourceOption
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlayerMediaInfo
import com.quanebex.visink.core.player.PlayerMediaInfoLabels
import com.quanebex.visink.core.player.PlayerMediaInfoRow
import kotlin.math.min

/**
 * Every child view is looked up once, at construction, so the root handed in must already contain
 * all of these ids.
 */
class PlayerMediaInfoOverlayView(private val root: View) {
    private val inflater = LayoutInflater.from(root.context)
    private val card = root.findViewById<View>(R.id.player_media_info_card)
    val poster = root.findViewById<ImageView>(R.id.player_media_info_poster)
    private val eyebrow = root.findViewById<TextView>(R.id.player_media_info_eyebrow)
    private val title = root.findViewById<TextView>(R.id.player_media_info_title)
    private val path = root.findViewById<TextView>(R.id.player_media_info_path)
    private val chips = root.findViewById<LinearLayout>(R.id.player_media_info_chips)
    private val videoPanel = root.findViewById<View>(R.id.player_media_info_video_panel)
    private val audioPanel = root.findViewById<View>(R.id.player_media_info_audio_panel)
    private val subtitlePanel = root.findViewById<View>(R.id.player_media_info_subtitle_panel)
    private val versions = root.findViewById<LinearLayout>(R.id.player_media_info_versions)
    /**
     * Stable ids for the first six version items only; later items keep whatever id the inflated
     * layout gives them.
     */
    private val versionIds = intArrayOf(
        R.id.player_media_info_version_0,
        R.id.player_media_info_version_1,
        R.id.player_media_info_version_2,
        R.id.player_media_info_version_3,
        R.id.player_media_info_version_4,
        R.id.player_media_info_version_5,
    )

    /**
     * Reflects only the root's visibility, which show and hide toggle.
     */
    val isVisible get() = root.isVisible

    fun show(
        request: PlaybackRequest,
        artwork: ArtworkResource?,
        fallbackArtwork: ArtworkResource?,
        preview: Boolean,
        onVersionSelected: (String) -> Unit,
    ) {
        val orderedSources = PlayerMediaInfo.orderedSources(request)
        // Uses the source whose id equals request.mediaSourceId, or else the first in order. With
        // no sources this is null, and each binder accepts null.
        val source = orderedSources.find { it.id == request.mediaSourceId } ?: orderedSources.firstOrNull()
        bindHeader(request, artwork, fallbackArtwork, source, preview)
        bindSpecs(request, source, preview)
        bindVersions(request, orderedSources, preview, onVersionSelected)
        // The root is made visible before the posted block runs, so it has been laid out and has a
        // real size when the scale is computed.
        root.isVisible = true
        root.post {
            applyCanvasScale()
            // Focuses the first version item in order, which is not necessarily the selected one.
            versions.getChildAt(0)?.requestFocus()
        }
    }

    fun hide() {
        root.isVisible = false
    }

    private fun bindHeader(
        request: PlaybackRequest,
        artwork: ArtworkResource?,
        fallbackArtwork: ArtworkResource?,
        source: PlaybackMediaSourceOption?,
        preview: Boolean,
    ) {
        // In preview this uses the launch subtitle or a fixed sample episode tag; otherwise it
        // shows the name of the playback decision.
        eyebrow.text = if (preview) request.launchContext?.displaySubtitle ?: "S02 · E06" else request.decision.name
        // Falls back to request.title when the display title is null or blank.
        title.text = request.launchContext?.displayTitle?.takeIf { it.isNotBlank() } ?: request.title
        path.text = if (preview) "PlaybackInfo media source" else PlayerMediaInfo.fileName(source)
        // The first chip gets the emphatic background.
        chips.removeAllViews()
        (if (preview) listOf("4K UHD", "HDR10", "Atmos", "HEVC · 80 Mbps", "12.4 GB") else PlayerMediaInfo.infoChips(source))
            .forEachIndexed { index, value ->
                chips.addView(chip(value, index == 0), chipLayoutParams(index))
            }
        // A poster loads only outside preview and only when artwork is given; every other case
        // clears the image below.
        if (!preview && artwork != null) poster.load(artwork.url) {
            size(ViewSizeResolver(poster))
            crossfade(false)
            placeholder(R.drawable.player_media_info_poster_background)
            error(if (fallbackArtwork != null) R.drawable.player_media_info_poster_background else R.drawable.player_media_info_poster_background)
            // When the primary load fails, a second load is started with the fallback URL. A
            // failure of that second load triggers nothing further.
            listener(onError = { _, _ ->
                fallbackArtwork?.let {
                    poster.load(it.url) {
                        size(ViewSizeResolver(poster))
                        crossfade(false)
                        placeholder(R.drawable.player_media_info_poster_background)
                        error(R.drawable.player_media_info_poster_background)
                    }
                }
            })
        } else {
            // Clearing the image keeps a poster from an earlier show from lingering.
            poster.setImageDrawable(null)
        }
    }

    private fun bindSpecs(request: PlaybackRequest, source: PlaybackMediaSourceOption?, preview: Boolean) {
        val labels = labels()
        // In preview the streams are empty, so both track counts in the panel titles are 0 while
        // the rows come from fixtures.
        val streams = if (preview) emptyList() else source?.mediaStreams.orEmpty()
        // Kinds match case-insensitively, so "audio" and "AUDIO" are both counted.
        val audioCount = streams.count { it.kind.equals("Audio", true) }
        val subtitleCount = streams.count { it.kind.equals("Subtitle", true) }
        bindPanel(videoPanel, root.context.getString(R.string.player_media_info_video), if (preview) fixtureVideoRows() else PlayerMediaInfo.videoRows(source, request.decision, labels))
        bindPanel(audioPanel, root.context.getString(R.string.player_media_info_audio, audioCount), if (preview) fixtureAudioRows() else PlayerMediaInfo.audioRows(source, labels))
        bindPanel(subtitlePanel, root.context.getString(R.string.player_media_info_subtitles, subtitleCount), if (preview) fixtureSubtitleRows() else PlayerMediaInfo.subtitleRows(source, labels))
    }

    private fun bindPanel(panel: View, panelTitle: String, rows: List<PlayerMediaInfoRow>) {
        panel.findViewById<TextView>(R.id.player_media_info_spec_title).text = panelTitle
        val container = panel.findViewById<LinearLayout>(R.id.player_media_info_spec_rows)
        container.removeAllViews()
        // An empty panel still shows one row, with a blank label and a dash as its value.
        val displayRows = rows.ifEmpty { listOf(PlayerMediaInfoRow("", "—")) }
        displayRows.forEachIndexed { index, row ->
            val item = inflater.inflate(R.layout.item_player_media_info_spec, container, false)
            item.findViewById<TextView>(R.id.player_media_info_spec_label).text = row.label
            item.findViewById<TextView>(R.id.player_media_info_spec_value).text = row.value
            // With six rows, dividers show under indices 0 to 4, and the last row has none.
            item.findViewById<View>(R.id.player_media_info_spec_divider).isVisible = index != displayRows.lastIndex
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            container.addView(item, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun bindVersions(
        request: PlaybackRequest,
        sources: List<PlaybackMediaSourceOption>,
        preview: Boolean,
        onVersionSelected: (String) -> Unit,
    ) {
        versions.removeAllViews()
        sources.forEachIndexed { index, source ->
            val item = inflater.inflate(R.layout.item_player_media_info_version, versions, false)
            // Selection compares against request.mediaSourceId itself. If that id matches no
            // source, no item is marked, even though the specs show the first source.
            val selected = source.id == request.mediaSourceId
            if (index < versionIds.size) item.id = versionIds[index]
            // The description carries the item's position in the ordered list.
            item.contentDescription = "player.mediaInfo.version.$index"
            item.isSelected = selected
            // Preview replaces only the first two titles; later indexes still use versionTag.
            item.findViewById<TextView>(R.id.player_media_info_version_title).text = when {
                preview && index == 0 -> "4K HDR"
                preview && index == 1 -> "1080p"
                else -> PlayerMediaInfo.versionTag(source)
            }
            item.findViewById<TextView>(R.id.player_media_info_version_detail).text = when {
                preview && index == 0 -> "12.4 GB · HEVC · 80 Mbps"
                preview && index == 1 -> "2.8 GB · AVC · 14 Mbps"
                else -> PlayerMediaInfo.versionDetail(source)
            }
            item.findViewById<View>(R.id.player_media_info_now_playing).isVisible = selected
            // A click does nothing on the selected item or on a source with a null id; otherwise
            // the id goes to the callback.
            item.setOnClickListener {
                source.id?.takeIf { !selected }?.let(onVersionSelected)
            }
            versions.addView(item, versionLayoutParams(index))
        }
    }

    private fun chip(text: String, emphatic: Boolean) = TextView(root.context).apply {
        this.text = text
        setTextColor(root.context.getColor(R.color.player_media_info_primary))
        // The textSize setter expects sp, so the pixel dimension is divided back by scaledDensity:
        // 24 px at 2.0 gives 12 sp.
        textSize = root.resources.getDimension(R.dimen.player_media_info_chip_text_size) / root.resources.displayMetrics.scaledDensity
        typeface = root.resources.getFont(R.font.inter_semibold)
        gravity = Gravity.CENTER
        val horizontal = root.resources.getDimensionPixelSize(R.dimen.player_media_info_chip_padding_horizontal)
        setPadding(horizontal, 0, horizontal, 0)
        setBackgroundResource(
            if (emphatic) R.drawable.player_media_info_chip_emphatic_background
            else R.drawable.player_media_info_chip_background
        )
    }

    /**
     * Chips wrap their width and share a fixed height. Every chip except the first gets a start
     * gap.
     */
    private fun chipLayoutParams(index: Int) = LinearLayout.LayoutParams(
        -2,
        root.resources.getDimensionPixelSize(R.dimen.player_media_info_chip_height),
    ).apply {
        if (index > 0) marginStart = root.resources.getDimensionPixelSize(R.dimen.player_media_info_chip_gap)
    }

    private fun versionLayoutParams(index: Int) = LinearLayout.LayoutParams(
        root.resources.getDimensionPixelSize(R.dimen.player_media_info_version_width),
        root.resources.getDimensionPixelSize(R.dimen.player_media_info_version_height),
    ).apply {
        // The gap goes before every item except the first, so the row has no leading margin.
        if (index > 0) marginStart = root.resources.getDimensionPixelSize(R.dimen.player_media_info_version_gap)
    }

    /**
     * Built anew on each bindSpecs call. The track lambdas format the given index into the
     * localized track label.
     */
    private fun labels() = PlayerMediaInfoLabels(
        codec = root.context.getString(R.string.player_media_info_codec),
        container = root.context.getString(R.string.player_media_info_container),
        resolution = root.context.getString(R.string.player_media_info_resolution),
        bitrate = root.context.getString(R.string.player_media_info_bitrate),
        frameRate = root.context.getString(R.string.player_media_info_frame_rate),
        dynamicRange = root.context.getString(R.string.player_media_info_dynamic_range),
        backend = root.context.getString(R.string.player_media_info_backend),
        defaultTrack = root.context.getString(R.string.player_media_info_default_track),
        audioTrack = { index -> root.context.getString(R.string.player_media_info_audio_track, index) },
        subtitleTrack = { index -> root.context.getString(R.string.player_media_info_subtitle_track, index) },
    )

    /**
     * The card is laid out for a 1920×1080 canvas and is scaled down to fit, never up.
     */
    private fun applyCanvasScale() {
        // Before layout the size is 0, so scaling is skipped and the card keeps its current scale.
        if (root.width <= 0 || root.height <= 0) return
        // At 1280×720 both ratios are about 0.667, so the card scales to 0.667. At 3840×2160 the
        // ratio of 2 is capped at 1.
        val scale = min(root.width / 1920f, root.height / 1080f).coerceAtMost(1f)
        card.scaleX = scale
        card.scaleY = scale
    }

    /**
     * Sample rows are used only when preview is true.
     */
    private fun fixtureVideoRows() = listOf(
        PlayerMediaInfoRow("编码", "HEVC (H.265) Main 10"),
        PlayerMediaInfoRow("分辨率", "3840 × 2160"),
        PlayerMediaInfoRow("比特率", "80.4 Mbps"),
        PlayerMediaInfoRow("帧率", "23.976 fps"),
        PlayerMediaInfoRow("HDR", "HDR10 · BT.2020"),
        PlayerMediaInfoRow("位深", "10-bit"),
    )

    /**
     * A row with a blank label continues the track listed above it.
     */
    private fun fixtureAudioRows() = listOf(
        PlayerMediaInfoRow("主音轨", "英语 · TrueHD Atmos 7.1"),
        PlayerMediaInfoRow("比特率", "3.8 Mbps"),
        PlayerMediaInfoRow("副音轨", "国语配音 · AC3 5.1"),
        PlayerMediaInfoRow("", "448 kbps"),
        PlayerMediaInfoRow("评论音轨", "导演评论 · AC3 2.0"),
        PlayerMediaInfoRow("", "192 kbps"),
    )

    private fun fixtureSubtitleRows() = listOf(
        PlayerMediaInfoRow("中文 · 简体", "SRT · 外挂 · 默认"),
        PlayerMediaInfoRow("中文 · 繁体", "SRT · 外挂"),
        PlayerMediaInfoRow("英文", "PGS · 内嵌"),
        PlayerMediaInfoRow("英文 · SDH", "PGS · 听障"),
        PlayerMediaInfoRow("封面", "POSTER + BACKDROP"),
        PlayerMediaInfoRow("章节", "6 章 · 内嵌"),
    )

}
