/*
 * Converts server item records (EmbyItem) into the home screen's models: resume rows, library
 * folders, content cards and the hero banner. resumeItem builds a HomeResumeItem, and hero later
 * merges that item with an EmbyItemDetail (heroDetail can build one from an EmbyItem) and an
 * optional series detail to fill in titles, artwork, overview and rating. resumeItem, folder and
 * libraryItem drop items with a blank id by returning null. Item types are compared without regard
 * to case, and artwork lookups fall back through chains whenever a resolve yields null.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.home.HomeContentItem
import com.quanebex.visink.core.home.HomeContentKind
import com.quanebex.visink.core.home.HomeDetailIdentity
import com.quanebex.visink.core.home.HomeFolder
import com.quanebex.visink.core.home.HomeHero
import com.quanebex.visink.core.home.HomeHeroUserData
import com.quanebex.visink.core.home.HomeResumeItem
import com.quanebex.visink.core.media.MediaTechnicalDisplay
import java.util.Locale

/**
 * transport DTO -> 首页契约 的纯函数 Mapper，0 Android / 0 Compose 依赖。
 */
object EmbyHomeMappers {

    /**
     * Copies an EmbyItem field for field into EmbyItemDetail so it can be passed to hero;
     * dateCreated and collectionType, which other mappers here read, are not carried over.
     */
    fun heroDetail(dto: EmbyItem): EmbyItemDetail = EmbyItemDetail(
        id = dto.id,
        name = dto.name,
        type = dto.type,
        seriesName = dto.seriesName,
        parentId = dto.parentId,
        seriesId = dto.seriesId,
        overview = dto.overview,
        genres = dto.genres,
        genreItems = dto.genreItems,
        studios = dto.studios,
        runTimeTicks = dto.runTimeTicks,
        productionYear = dto.productionYear,
        premiereDate = dto.premiereDate,
        communityRating = dto.communityRating,
        officialRating = dto.officialRating,
        childCount = dto.childCount,
        userData = dto.userData,
        primaryImageTag = dto.primaryImageTag,
        imageTags = dto.imageTags,
        backdropImageTags = dto.backdropImageTags,
        parentBackdropImageTags = dto.parentBackdropImageTags,
        parentBackdropItemId = dto.parentBackdropItemId,
        seriesPrimaryImageTag = dto.seriesPrimaryImageTag,
        indexNumber = dto.indexNumber,
        parentIndexNumber = dto.parentIndexNumber,
        mediaSources = dto.mediaSources,
        mediaStreams = dto.mediaStreams,
        recursiveItemCount = dto.recursiveItemCount,
    )

    fun resumeItem(dto: EmbyItem, serverUrl: String): HomeResumeItem? {
        // The id is trimmed before the blank check, so an id made only of spaces also yields null.
        val id = dto.id.orEmpty().trim()
        if (id.isEmpty()) return null
        val type = dto.type.orEmpty()
        // Yields null for any type other than Movie, Series or Episode; hero later falls back from
        // this value.
        val detailIdentity = detailIdentity(
            type = type,
            id = id,
            seriesId = dto.seriesId,
        )

        val isEpisode = type.equals("Episode", ignoreCase = true)
        // Episodes are titled by their series name, falling back to the episode name when the
        // series name is null or blank; with seriesName "Lost" and name "Pilot" the title is
        // "Lost".
        val rawTitle = if (isEpisode) (dto.seriesName ?: dto.name.orEmpty()).ifBlank { dto.name.orEmpty() } else dto.name.orEmpty()
        val subtitleTitle = if (isEpisode) {
            val series = dto.seriesName.orEmpty()
            val name = dto.name.orEmpty()
            // With both parts present this gives "Lost · Pilot"; if one is blank, the other is
            // used alone.
            if (series.isNotBlank() && name.isNotBlank()) "$series · $name" else series.ifBlank { name }
        } else dto.name.orEmpty()
        // Season and episode numbers are zero-padded to at least two digits, so 1, 3 and "Pilot"
        // give "S01 · E03 · Pilot"; missing parts are skipped, and 123 stays "E123".
        val metaLine = if (isEpisode) {
            listOfNotNull(
                dto.parentIndexNumber?.let { "S${it.toString().padStart(2, '0')}" },
                dto.indexNumber?.let { "E${it.toString().padStart(2, '0')}" },
                dto.name?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
        } else {
            // Non-episodes show only the production year, or an empty line when it is absent.
            dto.productionYear?.toString().orEmpty()
        }
        val positionTicks = dto.userData?.playbackPositionTicks ?: 0L
        val totalTicks = dto.runTimeTicks ?: 0L
        // The server's playedPercentage (0 to 100) is scaled to a 0 to 1 fraction; NaN or infinite
        // results are discarded so the tick ratio below is used instead.
        val progressRaw = dto.userData?.playedPercentage?.div(100.0)
            ?.takeIf { it.isFinite() }
        // Example without a percentage: position 3,000,000,000 ticks over runtime 12,000,000,000
        // gives 0.25; a zero or missing runtime gives 0.0 instead of dividing by zero.
        val progress = when {
            progressRaw != null -> progressRaw.coerceIn(0.0, 1.0)
            totalTicks > 0L -> (positionTicks.toDouble() / totalTicks.toDouble()).coerceIn(0.0, 1.0)
            else -> 0.0
        }

        // Ticks are divided by 10,000 to get milliseconds, so 3,000,000,000 ticks resume at
        // 300,000 ms.
        return HomeResumeItem(
            id = id,
            title = rawTitle.ifBlank { "Untitled" },
            playerTitle = subtitleTitle.ifBlank { rawTitle.ifBlank { "Untitled" } },
            subtitle = metaLine,
            artwork = resumeArtwork(dto, serverUrl),
            progress = progress,
            resumePositionMs = positionTicks / 10000L,
            detailIdentity = detailIdentity,
            officialRating = dto.officialRating
                ?.trim()
                ?.takeIf(String::isNotEmpty),
        )
    }

    fun folder(dto: EmbyItem, serverUrl: String): HomeFolder? {
        val id = dto.id.orEmpty().trim()
        val name = dto.name.orEmpty().trim()
        // Folders need both a non-blank id and a non-blank name to be shown.
        if (id.isEmpty() || name.isEmpty()) return null
        val imageTag = dto.primaryImageTag ?: dto.imageTags?.primary
        val primary = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id,
            kind = ArtworkKind.Primary,
            tag = imageTag,
            maxWidth = 600,
            quality = 90,
        )
        // At most the single primary image ends up in artworks; containsCollections is true only
        // when collectionType equals "boxsets" in any case, and false when it is null.
        return HomeFolder(
            id = id,
            title = name,
            artworks = listOfNotNull(primary).take(4),
            containsCollections = dto.collectionType.equals("boxsets", ignoreCase = true),
        )
    }

    fun libraryItem(dto: EmbyItem, serverUrl: String): HomeContentItem? {
        val id = dto.id.orEmpty().trim()
        if (id.isEmpty()) return null
        // Types are lowercased with Locale.ROOT so the match does not depend on the device
        // language; "boxset" and "folder" both become Collection, and any other type drops the
        // item.
        val contentKind = when (dto.type.orEmpty().lowercase(Locale.ROOT)) {
            "movie" -> HomeContentKind.Movie
            "series" -> HomeContentKind.Series
            "episode" -> HomeContentKind.Episode
            "boxset", "folder" -> HomeContentKind.Collection
            else -> return null
        }
        val primaryImage = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id,
            kind = ArtworkKind.Primary,
            tag = dto.primaryImageTag ?: dto.imageTags?.primary,
            maxWidth = 360,
            quality = 90,
        )
        // The landscape image uses the first backdrop tag, then imageTags.backdrop, and falls back
        // to a Thumb image when the backdrop resolve yields null.
        val backdrop = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id,
            kind = ArtworkKind.Backdrop(0),
            tag = dto.backdropImageTags?.firstOrNull() ?: dto.imageTags?.backdrop,
            maxWidth = 700,
            quality = 85,
        ) ?: EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id,
            kind = ArtworkKind.Thumb,
            tag = dto.imageTags?.thumb,
            maxWidth = 700,
            quality = 90,
        )
        // Series report the server's unplayed count; a movie counts as 1 only when played is
        // explicitly false, so a missing userData shows 0.
        val unplayedCount = when (contentKind) {
            HomeContentKind.Series -> dto.userData?.unplayedItemCount ?: 0
            HomeContentKind.Movie -> if (dto.userData?.played == false) 1 else 0
            HomeContentKind.Episode,
            HomeContentKind.Collection -> 0
        }
        val title = when (contentKind) {
            // Episodes take the series name unless it is blank, and the episode name when it is
            // null; a blank result becomes "Untitled" below.
            HomeContentKind.Episode -> dto.seriesName?.ifBlank { dto.name.orEmpty() } ?: dto.name.orEmpty()
            HomeContentKind.Movie,
            HomeContentKind.Series,
            HomeContentKind.Collection -> dto.name.orEmpty()
        }.ifBlank { "Untitled" }

        return HomeContentItem(
            id = id,
            title = title,
            year = dto.productionYear?.toString(),
            createdAt = dto.dateCreated,
            posterArtwork = primaryImage,
            landscapeArtwork = backdrop,
            unwatchedCount = unplayedCount,
            kind = contentKind,
            seriesId = dto.seriesId,
            episodeCount = when (contentKind) {
                // recursiveItemCount is preferred over childCount for the series episode count.
                HomeContentKind.Series -> dto.recursiveItemCount ?: dto.childCount
                else -> null
            },
            genres = dto.genres.orEmpty(),
            communityRating = dto.communityRating,
            qualityBadge = qualityBadge(dto),
        )
    }

    fun hero(
        base: HomeResumeItem,
        detail: EmbyItemDetail,
        seriesDetail: EmbyItemDetail?,
        serverUrl: String,
    ): HomeHero {
        val type = detail.type.orEmpty()
        val isEpisode = type.equals("Episode", ignoreCase = true)
        // The identity comes from the detail's type first, then the resume item's identity, and
        // finally Movie, so the hero always has one.
        val detailIdentity = detailIdentity(
            type = type,
            id = base.id,
            seriesId = detail.seriesId,
        ) ?: base.detailIdentity ?: HomeDetailIdentity.Movie(base.id)
        // The series name is looked up only for episodes, taking the detail's seriesName before
        // the fetched series' name; for other types it stays empty.
        val seriesName = if (isEpisode) detail.seriesName.orEmpty().ifBlank {
            seriesDetail?.name.orEmpty()
        } else {
            ""
        }
        val title = if (isEpisode) {
            seriesName.ifBlank { base.title }
        } else {
            (detail.name ?: "").ifBlank { base.title }
        }
        val playerTitle = if (isEpisode) {
            val episodeName = detail.name.orEmpty()
            if (seriesName.isNotBlank() && episodeName.isNotBlank()) {
                "$seriesName · $episodeName"
            } else {
                // Falls back from series name to episode name to the resume item's playerTitle,
                // matching the joining rule in resumeItem.
                seriesName.ifBlank { episodeName.ifBlank { base.playerTitle } }
            }
        } else {
            (detail.name ?: "").ifBlank { base.playerTitle }
        }
        val runtimeMs = (detail.runTimeTicks ?: 0L) / 10000L
        // A positive resume position from the list item wins; otherwise the detail's playback
        // position ticks are converted to milliseconds.
        val positionMs = if (base.resumePositionMs > 0L) {
            base.resumePositionMs
        } else {
            (detail.userData?.playbackPositionTicks ?: 0L) / 10000L
        }
        val backdrop = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = (detail.id ?: "").ifBlank { base.id },
            kind = ArtworkKind.Backdrop(0),
            tag = detail.backdropImageTags?.firstOrNull() ?: detail.imageTags?.backdrop,
            maxWidth = 1920,
            quality = 85,
        )
        // The parent backdrop is looked up under parentBackdropItemId, or the series id when that
        // is null or blank, or an empty id when both are missing.
        val parentBackdrop = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = (detail.parentBackdropItemId ?: "").ifBlank {
                detail.seriesId ?: ""
            },
            kind = ArtworkKind.Backdrop(0),
            tag = detail.parentBackdropImageTags?.firstOrNull(),
            maxWidth = 1920,
            quality = 85,
        )
        val seriesBackdrop = seriesDetail?.let { series ->
            EmbyArtworkResolver.resolve(
                serverUrl = serverUrl,
                itemId = series.id,
                kind = ArtworkKind.Backdrop(0),
                tag = series.backdropImageTags?.firstOrNull() ?: series.imageTags?.backdrop,
                maxWidth = 1920,
                quality = 85,
            )
        }
        // Logo sources are (itemId, tag) pairs, taken from the item's detail before the series
        // detail.
        val logo = (homeHeroLogoSource(detail) ?: homeHeroLogoSource(seriesDetail))?.let { source ->
            EmbyArtworkResolver.resolve(
                serverUrl = serverUrl,
                itemId = source.first,
                kind = ArtworkKind.Logo,
                tag = source.second,
                maxWidth = 1200,
                quality = 90,
            )
        }
        val seriesCover = homeHeroEpisodeSeriesCover(
            detail = detail,
            seriesDetail = seriesDetail,
            serverUrl = serverUrl,
            maxWidth = 1920,
        )
        // The meta line, remaining minutes and technical info all come from this one result,
        // computed with the already chosen position and runtime.
        val metadata = homeHeroMetadata(
            detail = detail,
            seriesDetail = seriesDetail,
            resumeSubtitle = base.subtitle,
            resumePositionMs = positionMs,
            runtimeMs = runtimeMs,
        )

        return HomeHero(
            id = base.id,
            title = title,
            playerTitle = playerTitle,
            meta = metadata.leading,
            description = (detail.overview ?: "").ifBlank { seriesDetail?.overview ?: "" },
            progress = base.progress,
            backdropArtwork = backdrop
                ?: parentBackdrop
                ?: seriesBackdrop
                ?: seriesCover,
            logoArtwork = logo,
            resumePositionMs = positionMs,
            runtimeMs = runtimeMs,
            detailIdentity = detailIdentity,
            userData = HomeHeroUserData(favorite = detail.userData?.isFavorite == true),
            remainingMinutes = metadata.remainingMinutes,
            technicalMeta = metadata.technical,
            officialRating = detail.officialRating
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: seriesDetail?.officialRating
                    ?.trim()
                    ?.takeIf(String::isNotEmpty),
        )
    }

    private fun detailIdentity(
        type: String,
        id: String,
        seriesId: String?,
    ): HomeDetailIdentity? = when {
        type.equals("Movie", ignoreCase = true) -> HomeDetailIdentity.Movie(id)
        type.equals("Series", ignoreCase = true) -> HomeDetailIdentity.Series(id)
        // Episode identities keep the series id even when it is null.
        type.equals("Episode", ignoreCase = true) -> HomeDetailIdentity.Episode(
            episodeId = id,
            seriesId = seriesId,
        )
        else -> null
    }

    private fun resumeArtwork(dto: EmbyItem, serverUrl: String): ArtworkResource? {
        return EmbyResumeArtwork.resolve(dto = dto, serverUrl = serverUrl)
    }

    /**
     * Video streams are gathered from the item itself and from every media source, so a
     * source-level stream can still produce a badge.
     */
    private fun qualityBadge(dto: EmbyItem): String? {
        val streams = (dto.mediaStreams.orEmpty() +
            dto.mediaSources.orEmpty().flatMap { source ->
                source.mediaStreams.orEmpty()
            }
        )
            .filter { stream -> stream.type.equals("Video", ignoreCase = true) }
        // The stream with the largest side wins, for example 3840 for a 3840×2160 stream; on a tie
        // the first one is kept, and with no video streams there is no badge.
        val video = streams.maxByOrNull { stream ->
            maxOf(stream.width ?: 0, stream.height ?: 0)
        } ?: return null

        return MediaTechnicalDisplay.primaryQualityBadge(
            width = video.width,
            height = video.height,
            videoRange = video.videoRange,
            displayTitle = video.displayTitle,
            profile = video.profile,
            sourceName = video.displayTitle,
        )
    }
}
