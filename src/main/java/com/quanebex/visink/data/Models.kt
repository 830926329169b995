/*
 * Turns Emby item data into the cards the UI shows, and works out chapter, intro and outro markers
 * for the player. EmbyItem.toCard and SearchHint.toCard both pass image tags and size settings to
 * EmbyArtworkResolver for artwork, and fill in fallback labels where fields are missing.
 * toPlaybackEnhancements converts chapter ticks to milliseconds and sorts the chapters. It then
 * hands that sorted list to the two infer helpers, which find segments by matching lowercased
 * chapter titles against the keyword lists below.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.media.MediaTechnicalDisplay
import com.quanebex.visink.core.player.PlaybackChapterMarker
import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackIntroSegment
import com.quanebex.visink.core.player.PlaybackOutroSegment

/**
 * An intro chapter must start at or before 15 minutes, which is 900,000 ms.
 */
private const val MaxSkipIntroStartMs = 15 * 60_000L
/**
 * Each entry is matched as a substring of the chapter title after it is lowercased.
 */
private val IntroStartKeywords = listOf(
    "intro",
    "opening",
    "title sequence",
    "credits",
    "片头",
    "开场",
)
/**
 * Searched only in chapters after the intro start.
 */
private val IntroEndKeywords = listOf(
    "intro end",
    "opening end",
    "main story",
    "chapter 1",
    "正片",
)
/**
 * "credits" is also an intro start keyword, so an early credits chapter can start an intro and a
 * late one can start an outro.
 */
private val OutroStartKeywords = listOf(
    "outro",
    "ending",
    "end credits",
    "credits",
    "片尾",
    "演职员表",
    "字幕",
)

/**
 * Fields left null on the item get empty strings, zero or a label, so the card never carries those
 * nulls.
 */
fun EmbyItem.toCard(serverUrl: String): ContentCard {
    val title = name.orEmpty().ifBlank { "Untitled" }
    val series = seriesName.orEmpty()
    val isEpisode = type.equals("Episode", ignoreCase = true)
    // Episodes are titled by their series when one is named, and itemName keeps the episode's own
    // name. For example, episode "Pilot" of "Foo" gives title "Foo" and itemName "Pilot".
    val displayTitle = if (isEpisode && series.isNotBlank()) series else title
    // A collection folder shows its collection type, or "Library" if there is none. Any type not
    // listed shows the raw type, or "Item" when blank.
    val typeLabel = when {
        type.equals("CollectionFolder", ignoreCase = true) -> collectionType.orEmpty().ifBlank { "Library" }
        type.equals("Series", ignoreCase = true) -> "Series"
        type.equals("Movie", ignoreCase = true) -> "Movie"
        type.equals("Episode", ignoreCase = true) -> "Episode"
        type.equals("MusicAlbum", ignoreCase = true) -> "Album"
        else -> type.orEmpty().ifBlank { "Item" }
    }
    // The recursive count wins over childCount, but the result is used only for Series cards.
    val totalEpisodes = recursiveItemCount ?: childCount
    val playedPercent = userData?.playedPercentage
    // The first matching branch wins. Season 1, episode 3 gives "S01 · E03". padStart only pads,
    // so 120 stays "E120". For a percentage, toInt cuts 42.7 down to 42.
    val subtitle = when {
        isEpisode && parentIndexNumber != null && indexNumber != null ->
            "S${parentIndexNumber.toString().padStart(2, '0')} · E${indexNumber.toString().padStart(2, '0')}"
        isEpisode && playedPercent != null -> "${playedPercent.toInt()}% 已观看"
        type.equals("Movie", ignoreCase = true) && playedPercent != null -> "重看中 · ${playedPercent.toInt()}%"
        type.equals("Season", ignoreCase = true) && indexNumber != null -> "第 $indexNumber 季"
        productionYear != null -> "$productionYear"
        childCount != null -> "$childCount 项"
        else -> "可浏览"
    }
    // The top-level primary tag comes before the one in imageTags.
    val primaryTag = primaryImageTag ?: imageTags?.primary
    val primaryArtwork = EmbyArtworkResolver.resolve(
        serverUrl = serverUrl,
        itemId = id,
        kind = ArtworkKind.Primary,
        tag = primaryTag,
        maxWidth = 480,
        quality = 90,
    )
    // Only the first backdrop tag is used, and it is requested as backdrop index 0.
    val backdropTag = backdropImageTags?.firstOrNull() ?: imageTags?.backdrop
    val backdropArtwork = EmbyArtworkResolver.resolve(
        serverUrl = serverUrl,
        itemId = id,
        kind = ArtworkKind.Backdrop(0),
        tag = backdropTag,
        maxWidth = 1280,
        quality = 85,
    )
    return ContentCard(
        id = id.orEmpty(),
        title = displayTitle,
        itemName = title,
        subtitle = subtitle,
        badge = typeLabel,
        type = type.orEmpty(),
        collectionType = collectionType.orEmpty(),
        parentId = parentId.orEmpty(),
        seriesId = seriesId.orEmpty(),
        seriesTitle = seriesName.orEmpty(),
        overview = overview.orEmpty(),
        primaryGenre = genres.orEmpty().firstOrNull().orEmpty(),
        runtimeTicks = runTimeTicks ?: 0L,
        productionYear = productionYear,
        communityRating = communityRating,
        episodeCount = if (type.equals("Series", ignoreCase = true)) totalEpisodes else null,
        // Fall back to the names of the genre items when the plain genre list is empty.
        genres = genres.orEmpty().ifEmpty { genreItems.orEmpty().mapNotNull { it.name } },
        qualityBadge = videoQualityBadge(),
        parentIndexNumber = parentIndexNumber,
        indexNumber = indexNumber,
        primaryArtwork = primaryArtwork,
        backdropArtwork = backdropArtwork,
        playedPercentage = playedPercent,
        playbackPositionTicks = userData?.playbackPositionTicks ?: 0L,
        isFavorite = userData?.isFavorite == true,
        isPlayed = userData?.played == true,
    )
}

// Picks the widest video stream across the item and its media sources.
private fun EmbyItem.videoQualityBadge(): String? {
    // Streams listed on the item and in every media source are pooled, and only video streams are
    // kept.
    val streams = (mediaStreams.orEmpty() + mediaSources.orEmpty().flatMap { it.mediaStreams.orEmpty() })
        .filter { it.type.equals("Video", ignoreCase = true) }
    // A missing width counts as 0, and maxByOrNull keeps the first of tied streams. With no video
    // stream there is no badge.
    val best = streams.maxByOrNull { it.width ?: 0 } ?: return null
    // The stream's displayTitle is passed as both displayTitle and sourceName.
    return MediaTechnicalDisplay.primaryQualityBadge(
        width = best.width,
        height = best.height,
        videoRange = best.videoRange,
        displayTitle = best.displayTitle,
        profile = best.profile,
        sourceName = best.displayTitle,
    )
}

/**
 * Search hints fill only the basic card fields. The primary artwork uses primaryImageTag first and
 * then imageTag.
 */
fun SearchHint.toCard(serverUrl: String): ContentCard {
    val itemId = this.itemId.orEmpty()
    val primaryArtwork = EmbyArtworkResolver.resolve(
        serverUrl = serverUrl,
        itemId = itemId,
        kind = ArtworkKind.Primary,
        tag = primaryImageTag ?: imageTag,
        maxWidth = 480,
        quality = 90,
    )
    val backdropArtwork = EmbyArtworkResolver.resolve(
        serverUrl = serverUrl,
        itemId = itemId,
        kind = ArtworkKind.Backdrop(0),
        tag = backdropImageTag,
        maxWidth = 1280,
        quality = 85,
    )
    return ContentCard(
        id = itemId,
        title = name.orEmpty().ifBlank { "Untitled" },
        subtitle = if (type.equals("Person", ignoreCase = true)) "人物" else productionYear?.toString() ?: "搜索结果",
        badge = type.orEmpty().ifBlank { "Item" },
        type = type.orEmpty(),
        primaryArtwork = primaryArtwork,
        backdropArtwork = backdropArtwork,
    )
}

/**
 * Chapters with no start ticks are dropped and negative starts are set to 0. The list is then
 * sorted by start, which the infer helpers rely on.
 */
fun EmbyItemDetail.toPlaybackEnhancements(): PlaybackEnhancements {
    // Emby ticks are 100 ns units, so 10_000 ticks make one millisecond.
    val chapterMarkers = chapters.orEmpty()
        .mapNotNull { chapter ->
            chapter.startPositionTicks?.let { ticks ->
                val title = chapter.name.orEmpty().ifBlank { "章节" }
                PlaybackChapterMarker(
                    title = title,
                    startMs = (ticks / 10_000L).coerceAtLeast(0L),
                )
            }
        }
        .sortedBy { it.startMs }
    return PlaybackEnhancements(
        intro = chapterMarkers.inferIntroSegment(),
        outro = chapterMarkers.inferOutroSegment(runTimeTicks?.div(10_000L)?.coerceAtLeast(0L) ?: 0L),
        chapters = chapterMarkers,
    )
}

private fun List<PlaybackChapterMarker>.inferIntroSegment(): PlaybackIntroSegment? {
    // An intro needs a later chapter to end on, so fewer than two chapters give none.
    if (size < 2) return null
    // Because the list is sorted, this finds the earliest keyword chapter within the limit. For
    // example, "Opening"@0 followed by "Part A"@90,000 gives an intro from 0 to 90,000.
    val startIndex = indexOfFirst { marker ->
        marker.startMs <= MaxSkipIntroStartMs &&
            IntroStartKeywords.any { keyword -> marker.title.lowercase().contains(keyword) }
    }
    if (startIndex < 0) return null
    val startMarker = this[startIndex]
    // The intro ends at a chapter named like an intro end, or else at the next chapter.
    val endMarker = subList(startIndex + 1, size)
        .firstOrNull { marker ->
            IntroEndKeywords.any { keyword -> marker.title.lowercase().contains(keyword) }
        }
        ?: getOrNull(startIndex + 1)
        ?: return null
    // A duplicate start time would make an empty segment, so it is rejected.
    if (endMarker.startMs <= startMarker.startMs) return null
    return PlaybackIntroSegment(
        title = startMarker.title,
        startMs = startMarker.startMs,
        endMs = endMarker.startMs,
    )
}

private fun List<PlaybackChapterMarker>.inferOutroSegment(runtimeMs: Long): PlaybackOutroSegment? {
    if (runtimeMs <= 0L) return null
    // Only chapters in the last two fifths of the runtime count as an outro.
    val minimumStartMs = runtimeMs / 5L * 3L
    // Scanning in reverse picks the latest matching chapter, and a chapter starting at or past the
    // runtime is excluded.
    val startMarker = asReversed().firstOrNull { marker ->
        marker.startMs in minimumStartMs until runtimeMs &&
            OutroStartKeywords.any { keyword -> marker.title.lowercase().contains(keyword) }
    } ?: return null
    // The outro always runs to the end of the runtime.
    return PlaybackOutroSegment(
        title = startMarker.title,
        startMs = startMarker.startMs,
        endMs = runtimeMs,
    )
}
