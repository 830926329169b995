/*
 * Converts an Emby session and Emby content models into the shared playback types. The session
 * becomes a hashed provider scope, and content cards and episode details become next-up and
 * next-episode items. Calls can be wrapped so that an expired Emby session surfaces as a playback
 * authentication error.
 */
@file:JvmName("EmbyPlaybackProviderKt")

package com.quanebex.visink.data

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.episode.EpisodeDetailItem
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackNextEpisode
import com.quanebex.visink.core.player.PlaybackNextUpItem
import com.quanebex.visink.core.player.PlaybackProviderScope
import com.quanebex.visink.core.provider.ServerEndpointIdentity
import java.security.MessageDigest

/**
 * Rethrows SessionExpiredException as PlaybackAuthenticationRequiredException, keeping it as the
 * cause and supplying a default message when it has none; any other exception passes through
 * unchanged.
 */
private suspend fun <T> mapPlaybackSessionFailure(block: suspend () -> T): T =
    try {
        block()
    } catch (error: SessionExpiredException) {
        throw PlaybackAuthenticationRequiredException(
            message = error.message ?: "Playback authentication is required.",
            cause = error,
        )
    }

internal fun EmbySession.toPlaybackProviderScope(): PlaybackProviderScope {
    // If normalize returns null, the URL is trimmed and its trailing slashes are stripped, so the
    // hash still comes from a consistent string.
    val endpoint = ServerEndpointIdentity.normalize(serverUrl) ?: serverUrl.trim().trimEnd('/')
    val endpointHash = endpoint.sha256()
    // A blank server id falls back to the endpoint hash, so sessions on the same URL without a
    // server id share one serverId.
    val stableServerId = serverId.trim().ifBlank { endpointHash }
    // sessionGeneration changes when any of the five joined values changes, including a new access
    // token; the NUL separator keeps pairs like "ab"+"c" and "a"+"bc" from hashing alike.
    return PlaybackProviderScope(
        providerId = EMBY_PROVIDER_ID.value,
        serverId = stableServerId,
        endpointId = endpointHash,
        accountId = userId,
        sessionGeneration = listOf(
            EMBY_PROVIDER_ID.value,
            stableServerId,
            endpoint,
            userId,
            accessToken,
        ).joinToString(separator = "\u0000").sha256(),
    )
}

/**
 * Produces 64 lowercase hex characters, two per digest byte.
 */
private fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

fun ContentCard.toPlaybackNextUpItem(): PlaybackNextUpItem =
    PlaybackNextUpItem(
        id = id,
        title = title,
        subtitle = subtitle,
        badge = badge,
        overview = overview,
        artwork = primaryArtwork,
    )

/**
 * Blank series id and title become null; artwork takes the first non-null of primary, backdrop and
 * series backdrop.
 */
fun EpisodeDetailItem.toPlaybackNextEpisode(): PlaybackNextEpisode =
    PlaybackNextEpisode(
        id = id,
        title = title,
        seriesId = seriesId.ifBlank { null },
        seriesName = seriesTitle.ifBlank { null },
        overview = overview,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        artwork = primaryArtwork ?: backdropArtwork ?: seriesBackdropArtwork,
        officialRating = officialRating,
    )
