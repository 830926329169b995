/*
 * Decides whether an artwork URL may carry the current Emby session's credentials, and builds the
 * headers and cache scope for it. A session with a non-blank token and a parseable server URL is
 * needed. The request URL must point at that server's item image paths. The cache scope joins the
 * server, the user and a token hash, so images cached under one login are kept apart from
 * another's.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkRequestAuthorization
import com.quanebex.visink.core.artwork.ArtworkRequestAuthorizer
import com.quanebex.visink.core.provider.ProviderSessionStore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class EmbyArtworkRequestAuthorizer(
    private val sessionStore: ProviderSessionStore<EmbySession>,
    private val deviceIdProvider: () -> String
) : ArtworkRequestAuthorizer {
    /**
     * Returns null at the first failed check, so the token is only sent to image URLs on the
     * session's own origin.
     */
    override fun authorizationFor(url: String): ArtworkRequestAuthorization? {
        val session = sessionStore.loadCurrentSession()?.takeIf { it.accessToken.isNotBlank() }
            ?: return null
        val target = url.toHttpUrlOrNull() ?: return null
        val origin = session.serverUrl.toHttpUrlOrNull() ?: return null
        if (!target.isArtworkFor(origin)) return null
        return ArtworkRequestAuthorization(
            headers = mapOf(
                "X-Emby-Token" to session.accessToken,
                "X-Emby-Authorization" to EmbyRequestHeaders.authorization(session, deviceIdProvider())
            ),
            cacheScope = cacheScope(session, origin)
        )
    }

    private fun HttpUrl.isArtworkFor(origin: HttpUrl): Boolean {
        if (scheme != origin.scheme || host != origin.host || port != origin.port) return false
        val itemsPrefix = origin.encodedPath.trimEnd(*charArrayOf()) + "/Items/"
        if (!encodedPath.startsWith(itemsPrefix)) return false
        return encodedPath.removePrefix(itemsPrefix).contains("/Images/")
    }

    /**
     * The server id is preferred. A blank id falls back to the origin string with its query and
     * fragment dropped, giving a result such as emby:srv1:u7:<hex>.
     */
    private fun cacheScope(session: EmbySession, origin: HttpUrl): String {
        val stableOrigin = origin.newBuilder().query(null).fragment(null).build()
            .toString().trimEnd(*charArrayOf())
        val serverScope = session.serverId.takeIf(String::isNotBlank) ?: stableOrigin
        return "emby:$serverScope:${session.userId}:${tokenFingerprint(session.accessToken)}"
    }

    // 64-bit FNV-1a hash of the token bytes, as hex.
    private fun tokenFingerprint(token: String): String {
        // Each byte is masked to 0..255 before the xor, and the ULong multiply wraps modulo 2^64.
        // An empty token returns the starting constant in hex, and leading zeros are not padded.
        var hash = 0xcbf29ce484222325uL
        token.encodeToByteArray().forEach { byte ->
            hash = (hash xor (byte.toULong() and 0xffuL)) * 0x100000001b3uL
        }
        return hash.toString(16)
    }
}
