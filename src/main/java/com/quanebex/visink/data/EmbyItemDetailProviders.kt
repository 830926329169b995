/*
 * Turns Emby item responses into the app's detail models: movie or series pages, episode pages,
 * season and episode rows, summaries, media versions and cast. A detail response for an episode or
 * season is first lifted to its series with one more gateway fetch; only then can the
 * movie-or-series mapper accept it. Each mapper builds artwork through EmbyArtworkResolver with a
 * fixed size and quality, and falls from the item's own image tags to parent or series images.
 * Media sources and streams are mapped in nested steps and get readable labels from the formatting
 * helpers. The try wrapper turns failures of a suspending call into ItemDetailException values.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.detail.ItemDetailEpisode
import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailItem
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailMediaSource
import com.quanebex.visink.core.detail.ItemDetailMediaStream
import com.quanebex.visink.core.detail.ItemDetailPerson
import com.quanebex.visink.core.detail.ItemDetailSeason
import com.quanebex.visink.core.detail.ItemDetailSummary
import com.quanebex.visink.core.detail.ItemDetailUserData
import com.quanebex.visink.core.episode.EpisodeDetailChapter
import com.quanebex.visink.core.episode.EpisodeDetailItem

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

// Episodes and seasons are resolved to the series they belong to.
internal suspend fun EmbyItemDetail.resolveMovieOrSeriesDto(
    apiClient: EmbyDetailGateway, session: EmbySession, fresh: Boolean,
): EmbyItemDetail {
    // Movies and series come back unchanged, with no network call.
    if (type.equals("Movie", true) || type.equals("Series", true)) return this
    // A non-blank seriesId wins for any type, and parentId is used only for a Season. A Season
    // with a blank seriesId and parentId "s1" fetches "s1", while an Episode with no seriesId
    // fails with NotFound.
    val ancestorId = seriesId?.trim()?.takeIf { it.isNotEmpty() }
        ?: parentId?.trim()?.takeIf { it.isNotEmpty() && type.equals("Season", true) }
        ?: throw ItemDetailException.NotFound()
    // This type check runs after the ancestor lookup, so any other type fails with NotFound here
    // even when it has a seriesId.
    if (!type.equals("Episode", true) && !type.equals("Season", true)) throw ItemDetailException.NotFound()
    return apiClient.fetchItemDetailDto(session, ancestorId, fresh)
}

internal fun EmbyItemDetail.toItemDetailItem(serverUrl: String): ItemDetailItem {
    // The id is trimmed, and a blank or missing id fails through require with
    // IllegalArgumentException.
    val itemId = id?.trim().orEmpty().also { require(it.isNotEmpty()) { "Detail response is missing an item id." } }
    // Only Series and Movie are accepted, in any letter case, so episodes and seasons must pass
    // through resolveMovieOrSeriesDto first.
    val detailType = when {
        type.equals("Series", true) -> ItemDetailKind.Series
        type.equals("Movie", true) -> ItemDetailKind.Movie
        else -> throw IllegalArgumentException("Unsupported detail item type.")
    }
    // The parent backdrop is used only when the item has no backdrop tag of its own. If the parent
    // item id is blank, the image is requested for this item's id with the parent's tag.
    val useParentBackdrop = backdropImageTags?.firstOrNull() == null
    val backdropItemId = if (useParentBackdrop) parentBackdropItemId?.takeIf { it.isNotBlank() } ?: itemId else itemId
    val backdropTag = backdropImageTags?.firstOrNull() ?: if (useParentBackdrop) parentBackdropImageTags?.firstOrNull() else null
    // A missing production year is taken from the first four characters of premiereDate, so
    // "2019-05-01" gives 2019 and text that is not a number gives null. childCount prefers
    // recursiveItemCount.
    return ItemDetailItem(
        id = itemId,
        title = name?.trim().orEmpty().ifEmpty { "Untitled" },
        kind = detailType,
        overview = overview.orEmpty(),
        backdropArtwork = EmbyArtworkResolver.resolve(serverUrl, backdropItemId, ArtworkKind.Backdrop(0), backdropTag, 1920, 85),
        logoArtwork = EmbyArtworkResolver.resolve(serverUrl, itemId, ArtworkKind.Logo, imageTags?.logo, 1100, 90),
        runtimeTicks = runTimeTicks ?: 0L,
        productionYear = productionYear ?: premiereDate?.take(4)?.toIntOrNull(),
        genres = genres.orEmpty(),
        officialRating = officialRating?.trim()?.takeIf { it.isNotEmpty() },
        communityRating = communityRating,
        childCount = recursiveItemCount ?: childCount,
        userData = userData.toItemDetailUserData(),
        mediaSources = mediaSources.orEmpty().mapIndexed { idx, src -> src.toItemDetailMediaSource(idx) },
        people = toItemDetailPeople(serverUrl),
    )
}

/**
 * Unlike toItemDetailItem, this neither checks the id nor the type, and a missing season or
 * episode number becomes 1.
 */
internal fun EmbyItemDetail.toEpisodeDetailItem(serverUrl: String): EpisodeDetailItem {
    val itemId = id.orEmpty()
    // The episode's own backdrop takes its first backdrop tag, then the backdrop entry in
    // imageTags.
    val parentBackdropTag = backdropImageTags?.firstOrNull() ?: imageTags?.backdrop
    val showBackdropTag = parentBackdropImageTags?.firstOrNull()
    // The series backdrop is requested for the parent backdrop item, falling back to seriesId. If
    // that resolution gives null, the series primary poster at 1280 is used instead.
    val showBackdropItemId = parentBackdropItemId?.takeIf { it.isNotBlank() } ?: seriesId?.takeIf { it.isNotBlank() }
    val showBackdrop = EmbyArtworkResolver.resolve(serverUrl, showBackdropItemId, ArtworkKind.Backdrop(0), showBackdropTag, 1920, 85)
        ?: EmbyArtworkResolver.resolve(serverUrl, seriesId, ArtworkKind.Primary, seriesPrimaryImageTag, 1280, 90)
    return EpisodeDetailItem(
        id = itemId, title = name.orEmpty().ifBlank { "Untitled" }, overview = overview.orEmpty(),
        seriesId = seriesId.orEmpty(), seriesTitle = seriesName.orEmpty(),
        seasonNumber = parentIndexNumber ?: 1, episodeNumber = indexNumber ?: 1,
        productionYear = productionYear ?: premiereDate?.take(4)?.toIntOrNull(),
        runtimeTicks = runTimeTicks ?: 0L, genres = genres.orEmpty(),
        officialRating = officialRating?.trim()?.takeIf { it.isNotEmpty() }, communityRating = communityRating,
        backdropArtwork = EmbyArtworkResolver.resolve(serverUrl, itemId, ArtworkKind.Backdrop(0), parentBackdropTag, 1280, 85),
        primaryArtwork = EmbyArtworkResolver.resolve(serverUrl, itemId, ArtworkKind.Primary, primaryImageTag ?: imageTags?.primary, 960, 90),
        seriesBackdropArtwork = showBackdrop, userData = userData.toItemDetailUserData(),
        mediaSources = mediaSources.orEmpty().mapIndexed { idx, src -> src.toItemDetailMediaSource(idx) },
        people = toItemDetailPeople(serverUrl),
        chapters = chapters.orEmpty().mapIndexedNotNull { index, chapter ->
            val ticks = chapter.startPositionTicks ?: return@mapIndexedNotNull null
            // Chapters without a start time are dropped, but index keeps the chapter's position in
            // the full list, so Chapter(index) images follow the server's numbering. An untitled
            // chapter starting at 900_000_000 ticks gets the title "01:30".
            EpisodeDetailChapter(
                startPositionTicks = ticks,
                title = chapter.name?.trim()?.takeIf { it.isNotEmpty() } ?: ticks.formatChapterTime(),
                artwork = EmbyArtworkResolver.resolve(serverUrl, itemId, ArtworkKind.Chapter(index), chapter.imageTag, 640, 90),
            )
        },
    )
}

internal fun EmbyItemDetail.toItemDetailPeople(serverUrl: String): List<ItemDetailPerson> =
    people.orEmpty().mapNotNull { person ->
        val pid = person.id.orEmpty()
        val name = person.name.orEmpty()
        // Entries with a blank id or name are skipped, and a blank type becomes "Actor".
        if (pid.isBlank() || name.isBlank()) return@mapNotNull null
        ItemDetailPerson(
            id = pid, name = name, role = person.role.orEmpty(),
            artwork = EmbyArtworkResolver.resolve(serverUrl, pid, ArtworkKind.Primary, person.primaryImageTag, 256, 90),
            type = person.type?.trim().orEmpty().ifBlank { "Actor" },
        )
    }

internal fun EmbyItem.toItemDetailSeason(): ItemDetailSeason? {
    val seasonId = id.orEmpty()
    // A season without an index number is dropped before its id is checked. Index 2 with no name
    // gets the title "Season 2". The episode count uses a positive childCount, then a positive
    // recursiveItemCount, and otherwise stays null.
    val seasonNumber = indexNumber ?: return null
    if (seasonId.isBlank()) return null
    return ItemDetailSeason(id = seasonId, index = seasonNumber,
        title = name.orEmpty().ifBlank { "Season $seasonNumber" },
        episodeCount = childCount?.takeIf { it > 0 } ?: recursiveItemCount?.takeIf { it > 0 })
}

internal fun EmbyItem.toItemDetailEpisode(serverUrl: String, logicalSeriesId: String): ItemDetailEpisode? {
    val episodeId = id.orEmpty()
    // An episode needs its season number. A missing episode number becomes 0, so an unnamed one is
    // titled "Episode 0".
    val seasonNumber = parentIndexNumber ?: return null
    val episodeNumber = indexNumber ?: 0
    if (episodeId.isBlank()) return null
    // Artwork uses the item's own seriesId when it is not blank and the logical series id
    // otherwise. seriesId on the result is always the logical one.
    return ItemDetailEpisode(
        id = episodeId, seriesId = logicalSeriesId,
        seasonIndex = seasonNumber, episodeIndex = episodeNumber,
        title = name.orEmpty().ifBlank { "Episode $episodeNumber" },
        runtimeTicks = runTimeTicks ?: 0L,
        backdropArtwork = episodeArtwork(serverUrl, episodeId, seriesId.orEmpty().ifBlank { logicalSeriesId }),
        userData = userData.toItemDetailUserData(),
        mediaSources = mediaSources.orEmpty().mapIndexed { idx, src -> src.toItemDetailMediaSource(idx) },
        overview = overview, premiereDate = premiereDate,
    )
}

// Prefers the episode's own primary/thumb images, then backdrops, then the series poster.
private fun EmbyItem.episodeArtwork(serverUrl: String, episodeId: String, seriesId: String): ArtworkResource? =
    EmbyArtworkResolver.resolve(serverUrl, episodeId, ArtworkKind.Primary, primaryImageTag ?: imageTags?.primary, 960, 90)
        ?: EmbyArtworkResolver.resolve(serverUrl, episodeId, ArtworkKind.Thumb, imageTags?.thumb, 960, 90)
        ?: EmbyArtworkResolver.resolve(serverUrl, episodeId, ArtworkKind.Backdrop(0), backdropImageTags?.firstOrNull() ?: imageTags?.backdrop, 960, 85)
        ?: EmbyArtworkResolver.resolve(serverUrl, parentBackdropItemId?.trim()?.takeIf { it.isNotEmpty() } ?: seriesId,
            ArtworkKind.Backdrop(0), parentBackdropImageTags?.firstOrNull(), 960, 85)
        ?: EmbyArtworkResolver.resolve(serverUrl, seriesId, ArtworkKind.Primary, seriesPrimaryImageTag, 960, 90)

internal fun EmbyItem.toItemDetailSummary(serverUrl: String): ItemDetailSummary? {
    val summaryId = id.orEmpty()
    val summaryTitle = name.orEmpty()
    val detailType = when {
        type.equals("Movie", true) -> ItemDetailKind.Movie
        type.equals("Series", true) -> ItemDetailKind.Series
        else -> return null
    }
    // Any type other than Movie or Series, or a blank id or name, gives null, so callers can
    // mapNotNull the results.
    if (summaryId.isBlank() || summaryTitle.isBlank()) return null
    return ItemDetailSummary(
        id = summaryId, title = summaryTitle, kind = detailType,
        artwork = EmbyArtworkResolver.resolve(serverUrl, summaryId, ArtworkKind.Primary, primaryImageTag ?: imageTags?.primary, 480, 90),
        productionYear = productionYear, communityRating = communityRating,
    )
}

internal fun PlaybackMediaSource.toItemDetailMediaSource(fallbackIndex: Int): ItemDetailMediaSource {
    // With no id, source 0 becomes "source-0". The title is the trimmed name, then the uppercased
    // container such as "MKV", then "Version 1" for index 0.
    val sourceId = id.orEmpty().ifBlank { "source-$fallbackIndex" }
    val ext = container.orEmpty().uppercase()
    val title = name?.trim()?.takeIf { it.isNotEmpty() }
        ?: ext.ifBlank { "Version ${fallbackIndex + 1}" }
    // The subtitle leaves out blank or non-positive parts. Container mkv, size 4_500_000_000 and
    // bitrate 8_000_000 give "MKV · 4.5 GB · 8.0 Mbps".
    val format = buildList {
        if (ext.isNotBlank()) add(ext)
        this@toItemDetailMediaSource.size?.takeIf { it > 0 }?.let { add(it.formatBytes()) }
        bitrate?.takeIf { it > 0 }?.let { add(it.formatBitrate()) }
    }.joinToString(" · ")
    // Streams are grouped by type in any letter case. Other types are ignored, and streams without
    // an index are dropped by the stream mapper.
    val streams = mediaStreams.orEmpty()
    return ItemDetailMediaSource(
        id = sourceId, name = name?.trim()?.takeIf { it.isNotEmpty() }, title = title, subtitle = format,
        videoStreams = streams.filter { it.type.equals("Video", true) }.mapNotNull { it.toItemDetailMediaStream() },
        audioStreams = streams.filter { it.type.equals("Audio", true) }.mapNotNull { it.toItemDetailMediaStream() },
        subtitleStreams = streams.filter { it.type.equals("Subtitle", true) }.mapNotNull { it.toItemDetailMediaStream() },
        sizeBytes = size, bitrate = bitrate, container = container, path = path,
    )
}

private fun PlaybackMediaStream.toItemDetailMediaStream(): ItemDetailMediaStream? {
    // The title falls back from displayTitle to language to "Track 3" for index 3. The average
    // frame rate is preferred over the real one.
    val streamIndex = index ?: return null
    val streamLanguage = language?.trim()?.takeIf { it.isNotEmpty() }
    return ItemDetailMediaStream(
        index = streamIndex, language = streamLanguage,
        title = displayTitle?.trim()?.takeIf { it.isNotEmpty() } ?: streamLanguage ?: "Track $streamIndex",
        subtitle = bitRate?.takeIf { it > 0 }?.formatBitrate().orEmpty(),
        isDefault = isDefault == true, codec = codec, bitrate = bitRate, width = width, height = height,
        videoRange = videoRange, profile = profile, frameRate = averageFrameRate ?: realFrameRate,
        level = level, aspectRatio = aspectRatio, interlaced = isInterlaced == true, bitDepth = bitDepth,
        pixelFormat = pixelFormat, channels = channels, channelLayout = channelLayout, sampleRate = sampleRate,
        isForced = isForced == true, isExternal = isExternal == true,
    )
}

/**
 * A null UserData gives position 0 and false flags.
 */
private fun UserData?.toItemDetailUserData() = ItemDetailUserData(
    playbackPositionTicks = this?.playbackPositionTicks ?: 0L,
    played = this?.played == true, favorite = this?.isFavorite == true,
)

private fun Long.formatBytes(): String = when {
    // Decimal units are used, and Locale.US keeps a dot as the decimal mark. Anything below
    // 1_000_000 stays in raw bytes, so 999_999 gives "999999 B".
    this >= 1_000_000_000L -> "%.1f GB".format(Locale.US, toDouble() / 1_000_000_000.0)
    this >= 1_000_000L -> "%.1f MB".format(Locale.US, toDouble() / 1_000_000.0)
    else -> "$this B"
}

private fun Int.formatBitrate(): String = when {
    // Below 1 Mbps the integer division truncates, so 640_500 gives "640 kbps".
    this >= 1_000_000 -> "%.1f Mbps".format(Locale.US, toDouble() / 1_000_000.0)
    else -> "${this / 1_000} kbps"
}

// Ticks are 100 ns units; formatted as total minutes and seconds.
private fun Long.formatChapterTime(): String {
    // Negative ticks clamp to zero, and minutes never roll over into hours, so two hours show as
    // "120:00".
    val totalSeconds = coerceAtLeast(0L) / 10_000_000L
    return "%02d:%02d".format(Locale.US, totalSeconds / 60L, totalSeconds % 60L)
}

/**
 * Runs a suspending call and makes any failure it throws surface as an ItemDetailException.
 */
private suspend fun <T> detailCall(block: suspend () -> T): T = try {
    block()
} catch (error: Throwable) {
    // Cancellation is rethrown as it is, so coroutine cancellation still propagates.
    // ItemDetailException passes through so it is not wrapped twice.
    if (error is CancellationException || error is ItemDetailException) throw error
    throw when (error) {
        is SessionExpiredException -> ItemDetailException.AuthRequired()
        is EmbyHttpException -> if (error.statusCode == 404) {
            // Only HTTP 404 maps to NotFound. Every other status, IOException and any other error
            // becomes Network, and a null message becomes an empty string.
            ItemDetailException.NotFound()
        } else {
            ItemDetailException.Network(error.message.orEmpty())
        }
        is IOException -> ItemDetailException.Network(error.message.orEmpty())
        else -> ItemDetailException.Network(error.message.orEmpty())
    }
}
