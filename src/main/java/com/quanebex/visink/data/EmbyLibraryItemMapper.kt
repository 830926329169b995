/*
 * Turns Emby item DTOs into LibraryItem models, later fills gaps in those models from detail
 * responses or a series sample, and reorders a page locally for the recently-added sort. map runs
 * on raw list results. enrich takes map's output and returns null when nothing changed. sort runs
 * on already mapped items. map and enrich derive the quality badge through the same private
 * qualityBadge, and the object keeps no state beyond its artwork size constants.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.library.LibraryItem
import com.quanebex.visink.core.library.LibraryMediaKind
import com.quanebex.visink.core.library.LibraryNamedValue
import com.quanebex.visink.core.library.LibraryPageRequest
import com.quanebex.visink.core.library.LibrarySortDirection
import com.quanebex.visink.core.library.LibrarySortOption
import com.quanebex.visink.core.media.MediaTechnicalDisplay

internal object EmbyLibraryItemMapper {
    /**
     * Backdrops ask for 1920-pixel-wide images at quality 85 and posters for 540-pixel-wide images
     * at quality 90; the thumb fallback below pairs the backdrop width with poster quality.
     */
    private const val BACKDROP_QUALITY = 85
    private const val BACKDROP_WIDTH = 1920
    private const val POSTER_QUALITY = 90
    private const val POSTER_WIDTH = 540

    /**
     * Returns null when the trimmed id is blank or the type maps to Unknown or Person, so callers
     * using mapNotNull drop such entries.
     */
    fun map(dto: EmbyItem, serverUrl: String): LibraryItem? {
        val id = dto.id.orEmpty().trim()
        if (id.isEmpty()) return null
        val kind = dto.toLibraryMediaKind()
        if (kind == LibraryMediaKind.Unknown || kind == LibraryMediaKind.Person) return null

        val title = when (kind) {
            // Episodes take their series title, so an episode whose seriesName is "Show A" is
            // titled "Show A"; a blank series name falls back to the episode name, and a blank
            // result from either branch falls back to the id.
            LibraryMediaKind.Episode -> dto.seriesName?.takeIf { it.isNotBlank() } ?: dto.name.orEmpty()
            else -> dto.name.orEmpty()
        }.ifBlank { id }

        // The item's own primary image is tried first, with primaryImageTag preferred over
        // imageTags.primary; when that resolves to null, the series primary image from seriesId
        // and seriesPrimaryImageTag is used instead.
        val posterArtwork: ArtworkResource? = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id,
            kind = ArtworkKind.Primary,
            tag = dto.primaryImageTag ?: dto.imageTags?.primary,
            maxWidth = POSTER_WIDTH,
            quality = POSTER_QUALITY
        ) ?: EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = dto.seriesId,
            kind = ArtworkKind.Primary,
            tag = dto.seriesPrimaryImageTag,
            maxWidth = POSTER_WIDTH,
            quality = POSTER_QUALITY
        )
        // Backdrop falls back to the parent/series backdrop, then to the item's thumb.
        val backdropArtwork: ArtworkResource? = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id,
            kind = ArtworkKind.Backdrop(0),
            tag = dto.backdropImageTags?.firstOrNull() ?: dto.imageTags?.backdrop,
            maxWidth = BACKDROP_WIDTH,
            quality = BACKDROP_QUALITY
        ) ?: run {
            // A non-blank parentBackdropItemId wins over seriesId; a blank one counts as missing,
            // so it does not shadow the series id.
            val backdropItemId = (dto.parentBackdropItemId?.takeIf { it.isNotBlank() } ?: dto.seriesId).orEmpty()
            EmbyArtworkResolver.resolve(
                serverUrl = serverUrl,
                itemId = backdropItemId,
                kind = ArtworkKind.Backdrop(0),
                tag = dto.parentBackdropImageTags?.firstOrNull(),
                maxWidth = BACKDROP_WIDTH,
                quality = BACKDROP_QUALITY
            ) ?: EmbyArtworkResolver.resolve(
                serverUrl = serverUrl,
                itemId = id,
                kind = ArtworkKind.Thumb,
                tag = dto.imageTags?.thumb,
                maxWidth = BACKDROP_WIDTH,
                quality = POSTER_QUALITY
            )
        }

        // episodeCount is set only for series, preferring recursiveItemCount over childCount;
        // every other kind gets null.
        return LibraryItem(
            id = id,
            title = title,
            year = dto.productionYear?.toString(),
            posterArtwork = posterArtwork,
            landscapeArtwork = backdropArtwork,
            kind = kind,
            seriesId = dto.seriesId,
            episodeCount = if (kind == LibraryMediaKind.Series) dto.recursiveItemCount ?: dto.childCount else null,
            genres = dto.genres.orEmpty().ifEmpty {
                // Names from genreItems are used only when the plain genres list is null or empty;
                // nameless entries are skipped.
                dto.genreItems.orEmpty().mapNotNull { it.name }
            },
            studios = dto.studios.orEmpty().mapNotNull { item ->
                val studioId = item.id.orEmpty().trim()
                val studioName = item.name.orEmpty().trim()
                // A studio is kept only if both its trimmed id and trimmed name are non-empty.
                if (studioId.isEmpty() || studioName.isEmpty()) null else LibraryNamedValue(studioId, studioName)
            },
            communityRating = dto.communityRating,
            qualityBadge = qualityBadge(dto.mediaStreams, dto.mediaSources),
            createdAt = dto.dateCreated,
            unwatchedCount = when (kind) {
                LibraryMediaKind.Series -> dto.userData?.unplayedItemCount ?: 0
                // A movie counts as one unwatched item only when played is explicitly false;
                // missing userData or a null played flag gives 0, as do all kinds other than
                // series.
                LibraryMediaKind.Movie -> if (dto.userData?.played == false) 1 else 0
                else -> 0
            },
            played = dto.userData?.played,
            playedPercentage = dto.userData?.playedPercentage,
            playbackPositionTicks = dto.userData?.playbackPositionTicks ?: 0L
        )
    }

    /**
     * Fills a missing year, series episode count and badge from detail, lets non-empty detail
     * genres and studios replace the item's, and lets a non-null detail communityRating override.
     * A series that still has no badge then gets one from seriesSample. Returns null when the
     * result equals the input, so callers can tell that nothing changed.
     */
    fun enrich(
        item: LibraryItem,
        detail: EmbyItemDetail?,
        seriesSample: EmbyItem?
    ): LibraryItem? {
        val enrichedFromDetail = detail?.let { itemDetail ->
            val genres = itemDetail.genres.orEmpty().ifEmpty {
                itemDetail.genreItems.orEmpty().mapNotNull { it.name }
            }
            val studios = itemDetail.studios.orEmpty().mapNotNull { studio ->
                val studioId = studio.id.orEmpty().trim()
                val studioName = studio.name.orEmpty().trim()
                if (studioId.isEmpty() || studioName.isEmpty()) null else LibraryNamedValue(studioId, studioName)
            }
            item.copy(
                year = item.year ?: itemDetail.productionYear?.toString(),
                episodeCount = if (item.kind == LibraryMediaKind.Series) {
                    // An existing count is kept; detail counts only fill a null,
                    // recursiveItemCount before childCount.
                    item.episodeCount ?: itemDetail.recursiveItemCount ?: itemDetail.childCount
                } else {
                    item.episodeCount
                },
                genres = genres.ifEmpty { item.genres },
                studios = studios.ifEmpty { item.studios },
                communityRating = itemDetail.communityRating ?: item.communityRating,
                qualityBadge = item.qualityBadge ?: qualityBadge(itemDetail.mediaStreams, itemDetail.mediaSources)
            )
        } ?: item

        val enrichedWithSeriesQuality =
            if (enrichedFromDetail.kind == LibraryMediaKind.Series && enrichedFromDetail.qualityBadge == null && seriesSample != null) {
                enrichedFromDetail.copy(qualityBadge = qualityBadge(seriesSample.mediaStreams, seriesSample.mediaSources))
            } else {
                enrichedFromDetail
            }

        return if (enrichedWithSeriesQuality == item) null else enrichedWithSeriesQuality
    }

    /**
     * Only RecentlyAdded is reordered here; every other option returns the list in the order it
     * arrived.
     */
    fun sort(items: List<LibraryItem>, request: LibraryPageRequest): List<LibraryItem> =
        if (request.sort == LibrarySortOption.RecentlyAdded) {
            // createdAt is compared as text, descending, with null treated as empty and so placed
            // last; the original index breaks ties. Ascending reverses the whole list, ties
            // included. Example: createdAt x, null, x in input order gives first, third, second
            // when descending and second, third, first when ascending.
            items.withIndex()
                .sortedWith(compareByDescending<IndexedValue<LibraryItem>> { it.value.createdAt.orEmpty() }.thenBy { it.index })
                .map { it.value }
                .let {
                    if (request.effectiveSortDirection == LibrarySortDirection.Descending) it else it.reversed()
                }
        } else {
            items
        }

    /**
     * Type names match case-insensitively; BoxSet and Folder both become Collection, and any other
     * type becomes Unknown.
     */
    private fun EmbyItem.toLibraryMediaKind(): LibraryMediaKind =
        when {
            type.equals("Movie", ignoreCase = true) -> LibraryMediaKind.Movie
            type.equals("Series", ignoreCase = true) -> LibraryMediaKind.Series
            type.equals("Episode", ignoreCase = true) -> LibraryMediaKind.Episode
            type.equals("BoxSet", ignoreCase = true) || type.equals("Folder", ignoreCase = true) -> LibraryMediaKind.Collection
            type.equals("Person", ignoreCase = true) -> LibraryMediaKind.Person
            else -> LibraryMediaKind.Unknown
        }

    /**
     * Priority is a Dolby label from any stream, then the first non-SDR dynamic-range label, then
     * a resolution label. Streams come from the item's own list plus each media source's list, and
     * only those of type Video are kept.
     */
    private fun qualityBadge(
        directStreams: List<PlaybackMediaStream>?,
        sources: List<PlaybackMediaSource>?
    ): String? {
        val streams = (directStreams.orEmpty() +
            sources.orEmpty().flatMap { it.mediaStreams.orEmpty() })
            .filter { it.type.equals("Video", ignoreCase = true) }
        // A Dolby-labelled stream wins even if another labelled stream comes before it, and the
        // badge is the fixed text Dolby.
        streams.firstOrNull {
            MediaTechnicalDisplay.dolbyVideoLabel(
                videoRange = it.videoRange,
                displayTitle = it.displayTitle,
                profile = it.profile
            ) != null
        }?.let { return "Dolby" }
        // The first stream with a non-null label other than SDR supplies that label verbatim; an
        // SDR label is skipped so that resolution decides instead.
        streams.firstNotNullOfOrNull { stream ->
            MediaTechnicalDisplay.dynamicRangeDetailLabel(
                videoRange = stream.videoRange,
                displayTitle = stream.displayTitle,
                profile = stream.profile
            )?.takeUnless { label -> label == "SDR" }
        }?.let { return it }
        // The widest stream, with a null width counted as 0 and the first one winning ties,
        // supplies both width and height; with no video streams, resolutionLabel receives two
        // nulls.
        val videoStream = streams.maxByOrNull { it.width ?: 0 }
        return MediaTechnicalDisplay.resolutionLabel(videoStream?.width, videoStream?.height)
    }
}
