/*
 * Maps Emby items and counts into the mine screen models: continue-watching entries, recent items,
 * favorite people and recent counts. Each mapper returns null for an item it cannot show, such as
 * one with a blank id, an unsupported type or invalid counts. Durations arrive in ticks, at 10,000
 * per millisecond. The file also parses timestamps leniently and flags episodes that have no
 * usable artwork.
 */
@file:JvmName("EmbyMineProvidersKt")

package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.mine.MineContinueItem
import com.quanebex.visink.core.mine.MineFavoritePerson
import com.quanebex.visink.core.mine.MineItemKind
import com.quanebex.visink.core.mine.MineRecentCounts
import com.quanebex.visink.core.mine.MineRecentItem
import java.time.Instant

internal const val USER_ITEMS_PAGE_SIZE = 99

internal const val MONTHLY_FAVORITE_LIMIT = 200

private const val EPISODE_SERIES_FIELDS = "SeriesId,SeriesName,SeriesPrimaryImageTag,ImageTags,ParentIndexNumber,IndexNumber"

internal const val SINGLE_ITEM_FALLBACK_CONCURRENCY = 4

internal const val RUNTIME_MAX_BATCHES = 2

private const val TICKS_PER_MILLISECOND = 10_000L

/**
 * 60,000 ms per minute times 10,000 ticks per millisecond.
 */
internal const val TICKS_PER_MINUTE = 600_000_000L

/**
 * For an episode the title is the series name, falling back to the episode name. Example: series
 * "Dark", episode "Secrets", S1E3 gives title "Dark", playerTitle "Dark · Secrets" and subtitle
 * "S01E03 · Secrets".
 */
internal fun EmbyItem.toMineContinueItem(serverUrl: String): MineContinueItem? {
    val itemId = id.orEmpty()
    if (itemId.isBlank()) return null
    val runtimeTicks = runTimeTicks ?: 0L
    val positionTicks = userData?.playbackPositionTicks ?: 0L
    val isEpisode = type.equals("Episode", ignoreCase = true)
    val seriesTitle = if (isEpisode) seriesName.takeIf { !it.isNullOrBlank() } ?: name else name
    val episodeLabel = if (isEpisode) {
        val series = seriesName.orEmpty()
        val episode = name.orEmpty()
        if (series.isNotBlank() && episode.isNotBlank()) "$series · $episode" else series.ifBlank { episode }
    } else {
        name.orEmpty()
    }
    // Pads to at least two digits, so 3 becomes "03" and 12 stays "12"; a missing number is simply
    // left out.
    val seasonEpisodeLabel = listOfNotNull(
        parentIndexNumber?.toString()?.padStart(2, '0')?.let { "S$it" },
        indexNumber?.toString()?.padStart(2, '0')?.let { "E$it" },
    ).joinToString("")
    val artworkLabel = listOf(seasonEpisodeLabel, name.orEmpty())
        .filter { it.isNotBlank() }
        .joinToString(" · ")
    val resolvedArtwork = EmbyResumeArtwork.resolve(this, serverUrl)

    return MineContinueItem(
        id = itemId,
        title = seriesTitle.orEmpty().ifBlank { "Untitled" },
        playerTitle = episodeLabel.ifBlank { seriesTitle.orEmpty() }.ifBlank { "Untitled" },
        subtitle = artworkLabel,
        artwork = resolvedArtwork,
        progress = if (runtimeTicks > 0) {
            (positionTicks.toDouble() / runtimeTicks.toDouble()).coerceIn(0.0, 1.0)
        } else {
            0.0
        },
        resumePositionMs = positionTicks / TICKS_PER_MILLISECOND,
        itemType = type.orEmpty().ifBlank { "Video" },
        seriesId = seriesId,
        officialRating = officialRating
            ?.trim()
            ?.takeIf(String::isNotEmpty),
    )
}

internal fun EmbyItem.toMineRecentItem(serverUrl: String): MineRecentItem? {
    val itemId = id.orEmpty()
    if (itemId.isBlank()) return null
    // Type matching ignores case, and any type other than movie, series or episode drops the item.
    val kind = when (type?.lowercase()) {
        "movie" -> MineItemKind.Movie
        "series" -> MineItemKind.Series
        "episode" -> MineItemKind.Episode
        else -> return null
    }
    // Uses the item's own primary tag first and falls back to the series primary image only when
    // the first resolve returns null.
    val artwork = EmbyArtworkResolver.resolve(
        serverUrl = serverUrl,
        itemId = itemId,
        kind = ArtworkKind.Primary,
        tag = primaryImageTag ?: imageTags?.primary,
        maxWidth = 420,
        quality = 90,
    ) ?: EmbyArtworkResolver.resolve(
        serverUrl = serverUrl,
        itemId = seriesId,
        kind = ArtworkKind.Primary,
        tag = seriesPrimaryImageTag,
        maxWidth = 420,
        quality = 90,
    )
    return when (kind) {
        MineItemKind.Movie -> MineRecentItem(
            id = itemId,
            title = name.orEmpty(),
            subtitle = productionYear?.toString() ?: "电影",
            kind = kind,
            artwork = artwork,
        )

        MineItemKind.Series -> MineRecentItem(
            id = itemId,
            title = name.orEmpty(),
            subtitle = productionYear?.toString() ?: "剧集",
            kind = kind,
            artwork = artwork,
        )

        MineItemKind.Episode -> {
            // Example: series "Dark" with S01E03 gives the title "Dark · S01E03". With no series
            // name and no numbers, the title falls back to the episode name.
            val episodeLabel = listOf(
                parentIndexNumber?.let { "S${it.toString().padStart(2, '0')}" }.orEmpty(),
                indexNumber?.let { "E${it.toString().padStart(2, '0')}" }.orEmpty(),
            ).filter { it.isNotBlank() }.joinToString("")
            val fullLabel = listOf(seriesName.orEmpty(), episodeLabel)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
                .ifBlank { name.orEmpty() }
            MineRecentItem(
                id = itemId,
                title = fullLabel,
                subtitle = name?.takeIf { it.isNotBlank() } ?: "单集",
                kind = kind,
                seriesId = seriesId,
                artwork = artwork,
            )
        }
    }
}

/**
 * Only Person items with a non-blank id and a non-blank trimmed name are kept. They get a smaller
 * 220-pixel artwork width.
 */
internal fun EmbyItem.toMineFavoritePerson(serverUrl: String): MineFavoritePerson? {
    if (!type.equals("Person", ignoreCase = true)) return null
    val personId = id.orEmpty()
    val displayName = name.orEmpty().trim()
    return if (personId.isBlank() || displayName.isBlank()) {
        null
    } else {
        MineFavoritePerson(
            id = personId,
            name = displayName,
            subtitle = "收藏人员",
            artwork = EmbyArtworkResolver.resolve(
                serverUrl = serverUrl,
                itemId = personId,
                kind = ArtworkKind.Primary,
                tag = primaryImageTag ?: imageTags?.primary,
                maxWidth = 220,
                quality = 90,
            ),
        )
    }
}

internal fun EmbyItemCounts.toMineRecentCountsOrNull(): MineRecentCounts? {
    // A missing or negative count for any type voids the whole result rather than producing
    // partial totals.
    val normalizedMovieCount = movieCount?.takeIf { it >= 0 } ?: return null
    val normalizedSeriesCount = seriesCount?.takeIf { it >= 0 } ?: return null
    val normalizedEpisodeCount = episodeCount?.takeIf { it >= 0 } ?: return null
    // The sum is taken in Long and then capped. Example: 2,000,000,000 plus 500,000,000 plus 0
    // yields all = 2,147,483,647.
    val tracked = normalizedMovieCount.toLong() +
        normalizedSeriesCount.toLong() +
        normalizedEpisodeCount.toLong()
    return MineRecentCounts(
        all = tracked.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        movies = normalizedMovieCount,
        series = normalizedSeriesCount,
        episodes = normalizedEpisodeCount,
    )
}

/**
 * Null or blank input gives null, and text that Instant.parse rejects also gives null through
 * runCatching instead of throwing.
 */
internal fun parseInstant(value: String?): Instant? = runCatching {
    value?.takeIf(String::isNotBlank)?.let(Instant::parse)
}.getOrNull()

// An episode needs its series data loaded when it has neither its own image nor a series image to fall back on.
internal fun EmbyItem.needsEpisodeSeriesHydration(): Boolean {
    // Non-episodes and episodes without an id never need hydration.
    if (!type.equals("Episode", ignoreCase = true) || id.isNullOrBlank()) return false
    val hasImage = !primaryImageTag.isNullOrBlank() || !imageTags?.primary.isNullOrBlank()
    // The series fallback counts only when both the series id and its image tag are present, since
    // a fallback needs both of them.
    val hasEnough = !seriesId.isNullOrBlank() && !seriesPrimaryImageTag.isNullOrBlank()
    return !hasImage && !hasEnough
}
