/*
 * Picks the bundled avatar image for a signed-in session and caches the choice per provider,
 * normalized endpoint and username. Cache hits return without locking. Misses are serialized
 * behind one mutex, and the cache is checked again once the lock is held. The lookup order is: the
 * avatar saved on the matching recent server, then the legacy per-URL preference, then a name
 * derived from the recent's id, then a freshly ensured legacy key, then a name derived from the
 * server URL. The chosen name is written back to both stores, and any store failure is caught and
 * ignored.
 */
package com.quanebex.visink.core.account

import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.RecentServerSessionMatcher
import com.quanebex.visink.core.provider.RecentServersGateway
import com.quanebex.visink.core.provider.ServerEndpointIdentity
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountAvatarResolver(
    private val recentServers: RecentServersGateway,
    private val legacyPreferences: ServerAvatarPreferencesGateway,
) {
    /**
     * Entries are only removed by invalidate, so a stored avatar change is not seen until then.
     */
    private val cache = ConcurrentHashMap<SessionKey, AccountAvatarResolution>()
    private val resolutionMutex = Mutex()

    /**
     * Non-suspending peek that never starts a resolution; it returns null both for a null session
     * and for a miss.
     */
    fun cachedResolution(session: ProviderSessionIdentity?): AccountAvatarResolution? =
        session?.sessionKey()?.let(cache::get)

    suspend fun resolve(session: ProviderSessionIdentity?): AccountAvatarResolution {
        if (session == null) return AccountAvatarResolution.EmptyFallback
        val key = session.sessionKey()
        cache[key]?.let { return it }
        return resolutionMutex.withLock {
            // Another caller may have resolved this session while we waited for the lock.
            cache[key]?.let { return@withLock it }
            // The single mutex serializes misses for different sessions too, not just repeated
            // lookups of one session.
            resolveUncached(session).also { cache[key] = it }
        }
    }

    /**
     * Without an argument every entry is dropped; with a session only the entry for its normalized
     * key is removed.
     */
    fun invalidate(session: ProviderSessionIdentity? = null) {
        if (session == null) {
            cache.clear()
        } else {
            cache.remove(session.sessionKey())
        }
    }

    private suspend fun resolveUncached(session: ProviderSessionIdentity): AccountAvatarResolution {
        // A failed load counts as no recents, so matching yields null and the later fallbacks
        // decide.
        val recents = runCatching { recentServers.load() }.getOrDefault(emptyList())
        val recent = RecentServerSessionMatcher.currentPersistedRecent(recents, session)

        // A recognized name already on the recent wins outright; it is mirrored to the legacy
        // store but not rewritten on the recent.
        AccountAvatarCatalog.normalizedAssetName(recent?.accountAvatarAssetName)?.let { assetName ->
            mirrorLegacyPreference(session.serverUrl, assetName)
            return AccountAvatarResolution.BundledImage(assetName)
        }

        val legacyAvatarKey = runCatching { legacyPreferences.avatarKeyOrNull(session.serverUrl) }
            .getOrNull()
            ?.let(AccountAvatarCatalog::normalizedAssetName)
        // Fallback chain; the last step derives a name from the URL alone, so a name is reached
        // even when both stores fail.
        val assetName = legacyAvatarKey
            ?: recent?.let { AccountAvatarCatalog.stableAssetName(it.id) }
            ?: runCatching {
                AccountAvatarCatalog.normalizedAssetName(legacyPreferences.ensureAvatarKey(session.serverUrl))
            }.getOrNull()
            ?: AccountAvatarCatalog.stableAssetName(session.serverUrl)
        // Saving the name on the recent lets the first branch answer next time; a failure here is
        // ignored.
        if (recent != null) {
            runCatching {
                recentServers.rememberAvatarAssetName(
                    id = recent.id,
                    assetName = assetName,
                )
            }
        }
        mirrorLegacyPreference(session.serverUrl, assetName)
        return AccountAvatarResolution.BundledImage(assetName)
    }

    private fun mirrorLegacyPreference(
        serverUrl: String,
        assetName: String,
    ) {
        // Only asset names that map to a legacy drawable key are mirrored; others are skipped
        // silently.
        val legacyKey = AccountAvatarCatalog.drawableKeyOrNull(assetName) ?: return
        runCatching { legacyPreferences.rememberAvatarKey(serverUrl, legacyKey) }
    }

    private data class SessionKey(
        val providerId: String,
        val endpoint: String,
        val username: String,
    )

    /**
     * If endpoint normalization returns null, the trimmed lowercase URL is used instead; trimming
     * and lowercasing the username makes "Alice " and "alice" share one entry.
     */
    private fun ProviderSessionIdentity.sessionKey(): SessionKey =
        SessionKey(
            providerId = providerId.value,
            endpoint = ServerEndpointIdentity.normalize(serverUrl)
                ?: serverUrl.trim().lowercase(Locale.ROOT),
            username = username.trim().lowercase(Locale.ROOT),
        )
}
