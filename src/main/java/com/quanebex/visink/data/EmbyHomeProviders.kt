/*
 * Builds the Emby-backed set of home-screen providers and holds the helpers they share: mapping of
 * session-expiry failures, query-parameter maps for the server's item endpoints, and formatting of
 * hero banner text, logo and series cover artwork. EmbyHomeProviders wraps one gateway in a
 * session-aware layer and hands that same wrapper and session to every provider. The query
 * builders return LinkedHashMaps, so parameters keep the order in which they are written. The hero
 * helpers read an EmbyItemDetail, fall back to its series detail where one is given, and turn
 * genres, streams and playback positions into display strings.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.home.HomeProviders
import com.quanebex.visink.core.home.HomeSessionExpiredException
import com.quanebex.visink.core.media.MediaTechnicalDisplay
import java.util.concurrent.CancellationException

/**
 * Composes the providers once, at construction; asProviders returns that same HomeProviders
 * instance on every call, so all callers share one set of providers.
 */
class EmbyHomeProviders(
    gateway: EmbyHomeGateway,
    session: EmbySession
) {
    /**
     * Every provider below goes through this one wrapper instead of the raw gateway.
     */
    private val sessionAwareGateway = SessionAwareEmbyHomeGateway(gateway)

    private val resume = EmbyHomeResumeProvider(sessionAwareGateway, session)

    private val providers = HomeProviders(
        hero = EmbyHomeHeroProvider(sessionAwareGateway, session),
        resume = resume,
        folders = EmbyHomeFolderProvider(sessionAwareGateway, session),
        library = EmbyHomeLibraryProvider(sessionAwareGateway, session),
        favoriteWriter = EmbyHomeFavoriteWriter(sessionAwareGateway, session)
    )

    fun asProviders(): HomeProviders = providers
}

private const val HERO_POOL_SIZE = 5
private const val HERO_CANDIDATE_LIMIT = 15
private const val HERO_DETAIL_CONCURRENCY = 3

private const val HERO_RECOMMENDATION_LIMIT = 12

/**
 * Runs block and rethrows a SessionExpiredException as HomeSessionExpiredException, keeping the
 * original as the cause and using "session expired" when it has no message; any other exception
 * passes through unchanged.
 */
internal suspend fun <T> mapSessionFailure(block: suspend () -> T): T = try {
    block()
} catch (error: SessionExpiredException) {
    throw HomeSessionExpiredException(error.message ?: "session expired", error)
}

// Ordinary failures yield null; cancellation and session expiry still propagate.
internal suspend fun <T> homeCandidateOrNull(block: suspend () -> T): T? = try {
    block()
} catch (error: CancellationException) {
    // Cancellation has to be caught and rethrown ahead of the generic Exception clause, or a
    // cancelled coroutine would be turned into an ordinary null result.
    throw error
} catch (error: HomeSessionExpiredException) {
    throw error
} catch (error: Exception) {
    null
}

private const val MAX_HOME_PAGE_SIZE = 99
private const val HERO_BACKDROP_WIDTH = 1920
private const val TICKS_PER_MILLISECOND = 10_000L

object EmbyHomeQueries {
    /**
     * Clamps the limit to 1..MAX_HOME_PAGE_SIZE, so views(0) sends Limit 1 and views(150) sends
     * 99; the start is always 0.
     */
    fun views(limit: Int = DEFAULT_VIEWS_LIMIT): Map<String, String> = linkedMapOf(
        "StartIndex" to "0",
        "Limit" to limit.coerceIn(1, MAX_HOME_PAGE_SIZE).toString(),
    )

    /**
     * Unlike views, this passes startIndex and limit through as given, so any clamping is up to
     * the caller.
     */
    fun resume(startIndex: Int, limit: Int): Map<String, String> = linkedMapOf(
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString(),
        "Recursive" to "true",
        "MediaTypes" to "Video",
        "Fields" to "Name,ParentIndexNumber,IndexNumber,SeriesId,SeriesName,SeasonName,RunTimeTicks,ProductionYear,UserData,SeriesPrimaryImageTag,ImageTags,BackdropImageTags,ParentBackdropImageTags,ParentBackdropItemId,OfficialRating",
        "EnableUserData" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary,Backdrop,Thumb",
    )

    /**
     * Same parameters as library but without a ParentId, so it spans all folders, newest first by
     * DateCreated with SortName as the second key.
     */
    fun recentlyAdded(startIndex: Int, limit: Int): Map<String, String> = linkedMapOf(
        "Recursive" to "true",
        "IncludeItemTypes" to "Movie,Series",
        "SortBy" to "DateCreated,SortName",
        "SortOrder" to "Descending",
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString(),
        "Fields" to LIBRARY_FIELDS,
        "EnableUserData" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary,Backdrop,Thumb",
    )

    /**
     * containsCollections switches the requested types from movies and series to BoxSet only.
     */
    fun library(
        folderId: String,
        startIndex: Int,
        limit: Int,
        containsCollections: Boolean = false,
    ): Map<String, String> = linkedMapOf(
        "ParentId" to folderId,
        "Recursive" to "true",
        "IncludeItemTypes" to if (containsCollections) "BoxSet" else "Movie,Series",
        "SortBy" to "DateCreated,SortName",
        "SortOrder" to "Descending",
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString(),
        "Fields" to LIBRARY_FIELDS,
        "EnableUserData" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary,Backdrop,Thumb",
    )

    /**
     * Asks for movies and episodes with GroupItems set, uses the fuller hero field list, and also
     * requests Logo images, which the library queries do not.
     */
    fun latest(limit: Int): Map<String, String> = linkedMapOf(
        "GroupItems" to "true",
        "IncludeItemTypes" to "Movie,Episode",
        "Limit" to limit.toString(),
        "Fields" to heroDetailFields,
        "EnableUserData" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary,Backdrop,Thumb,Logo",
    )

    fun recommendations(limit: Int): Map<String, String> = linkedMapOf(
        "IncludeItemTypes" to "Movie,Series",
        "Limit" to limit.toString(),
        "Fields" to heroDetailFields,
        "EnableUserData" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary,Backdrop,Thumb,Logo",
    )

    const val DEFAULT_VIEWS_LIMIT = 20
    private const val LIBRARY_FIELDS = "DateCreated,ProductionYear,UserData,Genres,PrimaryImageAspectRatio,BackdropImageTags,RecursiveItemCount,CommunityRating,RunTimeTicks,MediaStreams,MediaSources"
    /**
     * Includes MediaStreams and MediaSources, which homeHeroQualityLabel reads to build the
     * technical label.
     */
    const val heroDetailFields =
        "Overview,Genres,GenreItems,RunTimeTicks,ProductionYear,SeriesId,SeriesName,IndexNumber,ParentIndexNumber,UserData,BackdropImageTags,ParentBackdropImageTags,ParentBackdropItemId,PrimaryImageTag,SeriesPrimaryImageTag,ImageTags,MediaStreams,MediaSources,OfficialRating"
    const val heroSeriesDetailFields =
        "Overview,Genres,BackdropImageTags,ImageTags,PrimaryImageTag,OfficialRating"
}

/**
 * Builds the hero text: leading joins the genre line and the episode or resume line with " · ",
 * skipping whichever part is blank.
 */
internal fun homeHeroMetadata(
    detail: EmbyItemDetail,
    seriesDetail: EmbyItemDetail?,
    resumeSubtitle: String,
    resumePositionMs: Long,
    runtimeMs: Long,
): HomeHeroMetadata {
    val metadataDetail = detail
    // Genres come from the item itself and fall back to the series only when the item yields none.
    val genres = homeHeroGenreNames(metadataDetail).ifEmpty { homeHeroGenreNames(seriesDetail) }
    val genreLine = genres.joinToString(" · ")
    // For an episode the line is season, episode and title: parentIndexNumber 1, indexNumber 3 and
    // name "Pilot" give "S01 · E03 · Pilot", and with genres Drama and Comedy leading becomes
    // "Drama · Comedy · S01 · E03 · Pilot". Other types use the trimmed resumeSubtitle.
    val episodeLine = if (metadataDetail.type.equals("Episode", ignoreCase = true)) {
        buildList {
            metadataDetail.parentIndexNumber?.let { add("S${it.toString().padStart(2, '0')}") }
            metadataDetail.indexNumber?.let { add("E${it.toString().padStart(2, '0')}") }
            metadataDetail.name?.trim()?.takeIf(String::isNotEmpty)?.let(::add)
        }.joinToString(" · ")
    } else {
        resumeSubtitle.trim()
    }
    // Whole minutes left, floored and never negative: runtime 5,400,000 ms at position 1,800,000
    // ms gives 60, and a position past the runtime gives 0.
    val remainingMinutes = ((runtimeMs - resumePositionMs).coerceAtLeast(0L) / 60_000L)

    // remainingMinutes is also null when less than one full minute remains, and technical is null
    // when no video stream produced a label.
    return HomeHeroMetadata(
        leading = listOf(genreLine, episodeLine)
            .filter(String::isNotBlank)
            .joinToString(" · "),
        // Only shown once at least a minute has been watched.
        remainingMinutes = remainingMinutes.takeIf { resumePositionMs >= 60_000L && it > 0L },
        technical = homeHeroQualityLabel(metadataDetail).takeIf(String::isNotBlank),
    )
}

/**
 * Returns the item id paired with its logo image tag, or null when the detail, its id or its logo
 * tag is missing or blank.
 */
fun homeHeroLogoSource(detail: EmbyItemDetail?): Pair<String, String>? {
    val itemId = detail?.id?.takeIf(String::isNotBlank) ?: return null
    val tag = detail.imageTags?.logo?.takeIf(String::isNotBlank) ?: return null
    return itemId to tag
}

fun homeHeroEpisodeSeriesCover(
    detail: EmbyItemDetail,
    seriesDetail: EmbyItemDetail?,
    serverUrl: String,
    maxWidth: Int,
): ArtworkResource? {
    // Only episodes get a series cover; every other type yields null.
    if (!detail.type.equals("Episode", ignoreCase = true)) return null
    // Prefers the fetched series detail's id, then the episode's own seriesId; the tag is tried as
    // the series' imageTags.primary, then its primaryImageTag, then the episode's
    // seriesPrimaryImageTag.
    val seriesId = seriesDetail?.id?.takeIf(String::isNotBlank) ?: detail.seriesId
    val tag = seriesDetail?.imageTags?.primary
        ?: seriesDetail?.primaryImageTag
        ?: detail.seriesPrimaryImageTag
    return EmbyArtworkResolver.resolve(
        serverUrl = serverUrl,
        itemId = seriesId,
        kind = ArtworkKind.Primary,
        tag = tag,
        maxWidth = maxWidth,
        quality = 90,
    )
}

/**
 * Trims names and drops empty ones; genreItems are read only when the plain genres list yields
 * nothing, so genres [" "] with a genre item named "Drama" gives ["Drama"].
 */
private fun homeHeroGenreNames(item: EmbyItemDetail?): List<String> {
    val genres = item?.genres.orEmpty().mapNotNull { it.trim().takeIf(String::isNotEmpty) }
    if (genres.isNotEmpty()) return genres
    return item?.genreItems.orEmpty().mapNotNull { entry ->
        entry.name?.trim()?.takeIf(String::isNotEmpty)
    }
}

private fun homeHeroQualityLabel(detail: EmbyItemDetail): String {
    // Streams listed directly on the item come before those nested in each media source, so the
    // search below finds item-level streams first.
    val streams: List<PlaybackMediaStream> = detail.mediaStreams.orEmpty() +
        detail.mediaSources.orEmpty().flatMap { source ->
            source.mediaStreams.orEmpty()
        }
    // If no video stream carries width, height or a display title, the first video stream is used;
    // with no video stream at all the result is "", which homeHeroMetadata turns into a null
    // label.
    val videoStreams = streams.filter { stream ->
        stream.type.equals("Video", ignoreCase = true)
    }
    // Prefer a video stream that carries some resolution information.
    val information = videoStreams.firstOrNull { stream ->
        (stream.width ?: 0) > 0 || (stream.height ?: 0) > 0 || !stream.displayTitle.isNullOrBlank()
    } ?: videoStreams.firstOrNull() ?: return ""
    val resolution = MediaTechnicalDisplay.resolutionLabel(
        information.width,
        information.height,
        information.displayTitle,
    )
    // A dynamic range of exactly "SDR" is dropped, and a null resolution or range is left out of
    // the " · " join.
    val dynamicRange = MediaTechnicalDisplay.dynamicRangeDetailLabel(
        videoRange = information.videoRange,
        displayTitle = information.displayTitle,
        profile = information.profile,
        sourceName = information.displayTitle,
    )?.takeIf { it != "SDR" }
    return listOfNotNull(resolution, dynamicRange).joinToString(" · ")
}
