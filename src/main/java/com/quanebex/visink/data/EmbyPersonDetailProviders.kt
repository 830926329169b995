/*
 * Turns Emby item responses into the person-detail models: the person record, its Movie and Series
 * credits, and the user's playback flags, with primary artwork resolved through
 * EmbyArtworkResolver. withBirthFallback merges two detail responses field by field before
 * conversion, so a sparse response can borrow values from a second one. normalizeName folds names
 * for accent- and case-insensitive comparison. personCall wraps suspend calls so that failures
 * surface as ItemDetailException variants, or as cancellation.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailUserData
import com.quanebex.visink.core.media.MediaTechnicalDisplay
import com.quanebex.visink.core.person.PersonCredit
import com.quanebex.visink.core.person.PersonCreditKind
import com.quanebex.visink.core.person.PersonDetailPerson
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The name is never blank: it tries the trimmed item name, then the trimmed fallbackName, then a
 * fixed placeholder label. birthYear reuses productionYear, and birthPlace takes only the first
 * production location, and only if it is non-empty after trimming.
 */
internal fun EmbyItemDetail.toPersonDetailPerson(
    serverUrl: String,
    fallbackName: String?,
): PersonDetailPerson =
    PersonDetailPerson(
        id = id.orEmpty(),
        name = name?.trim().orEmpty().ifBlank { fallbackName?.trim().orEmpty().ifBlank { "演职人员" } },
        overview = overview.orEmpty(),
        primaryArtwork = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id.orEmpty(),
            kind = ArtworkKind.Primary,
            tag = primaryImageTag ?: imageTags?.primary,
            maxWidth = 700,
            quality = 90,
        ),
        premiereDate = premiereDate,
        birthYear = productionYear,
        birthPlace = productionLocations.orEmpty().firstOrNull()?.trim()?.takeIf(String::isNotEmpty),
        communityRating = communityRating,
        providerIds = providerIds.orEmpty(),
        userData = userData.toPersonUserData(),
    )

/**
 * Returns null for any type other than Series or Movie (case-insensitive), and for a blank id or
 * name, so callers can mapNotNull raw items into credits. The type check runs first.
 */
internal fun EmbyItem.toPersonCredit(serverUrl: String): PersonCredit? {
    val id = id.orEmpty()
    val name = name.orEmpty()
    val kind = when {
        type.equals("Series", ignoreCase = true) -> PersonCreditKind.Series
        type.equals("Movie", ignoreCase = true) -> PersonCreditKind.Movie
        else -> return null
    }
    if (id.isBlank() || name.isBlank()) return null

    return PersonCredit(
        id = id,
        title = name,
        kind = kind,
        genres = genres.orEmpty().ifEmpty {
            // Named genre items are used only when the plain genres list is empty or null; blank
            // names are dropped, so [" Drama ", null, ""] becomes ["Drama"].
            genreItems.orEmpty().mapNotNull { it.name?.trim()?.takeIf(String::isNotEmpty) }
        },
        productionYear = productionYear,
        communityRating = communityRating,
        qualityBadge = personQualityBadge(),
        primaryArtwork = EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = id,
            kind = ArtworkKind.Primary,
            tag = primaryImageTag ?: imageTags?.primary,
            maxWidth = 560,
            quality = 90,
        ),
        userData = userData.toPersonUserData(),
    )
}

/**
 * A null UserData, or a null played or isFavorite, counts as position 0, not played and not
 * favorite.
 */
private fun UserData?.toPersonUserData(): ItemDetailUserData =
    ItemDetailUserData(
        playbackPositionTicks = this?.playbackPositionTicks ?: 0L,
        played = this?.played == true,
        favorite = this?.isFavorite == true,
    )

private fun EmbyItem.personQualityBadge(): String? {
    val sources = mediaSources.orEmpty()
    // Item-level streams come before the streams of each source, so a Video stream on the item
    // itself wins; the source name comes from the first source only.
    val streams = mediaStreams.orEmpty() + sources.flatMap { it.mediaStreams.orEmpty() }
    val video = streams.firstOrNull { it.type.equals("Video", ignoreCase = true) }
    val source = sources.firstOrNull()
    return MediaTechnicalDisplay.primaryQualityBadge(
        width = video?.width,
        height = video?.height,
        videoRange = video?.videoRange,
        displayTitle = video?.displayTitle,
        profile = video?.profile,
        sourceName = source?.name,
    )
}

/**
 * Fills only the null fields of the ten listed here from fallback; an empty string or list is not
 * null, so it is kept. All other fields come from the receiver unchanged.
 */
internal fun EmbyItemDetail.withBirthFallback(fallback: EmbyItemDetail): EmbyItemDetail =
    copy(
        name = name ?: fallback.name,
        overview = overview ?: fallback.overview,
        premiereDate = premiereDate ?: fallback.premiereDate,
        productionYear = productionYear ?: fallback.productionYear,
        productionLocations = productionLocations ?: fallback.productionLocations,
        communityRating = communityRating ?: fallback.communityRating,
        providerIds = providerIds ?: fallback.providerIds,
        userData = userData ?: fallback.userData,
        primaryImageTag = primaryImageTag ?: fallback.primaryImageTag,
        imageTags = imageTags ?: fallback.imageTags,
    )

/**
 * Trims, splits accented letters into NFD base letters plus combining marks, drops the marks, then
 * lowercases, so " Zoë " becomes "zoe".
 */
internal fun normalizeName(value: String): String =
    Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.getDefault())

private suspend fun <T> personCall(block: suspend () -> T): T =
    try {
        block()
    } catch (throwable: Throwable) {
        // Cancellation and existing ItemDetailExceptions pass through unchanged; an expired
        // session becomes AuthRequired, HTTP 404 becomes NotFound, and every other failure becomes
        // Network with the original message or an empty string.
        throw when (throwable) {
            is CancellationException -> throwable
            is ItemDetailException -> throwable
            is SessionExpiredException -> ItemDetailException.AuthRequired()
            is EmbyHttpException -> if (throwable.statusCode == 404) {
                ItemDetailException.NotFound()
            } else {
                ItemDetailException.Network(throwable.message.orEmpty())
            }
            is IOException -> ItemDetailException.Network(throwable.message.orEmpty())
            else -> ItemDetailException.Network(throwable.message.orEmpty())
        }
    }
