/*
 * Builds the list of Emby servers that search may query, using recent servers, the current session
 * and the saved scope preference. It also keeps credential material for each listed server, keyed
 * by a reference. loadServers matches the session to a recent entry, picks and caps the visible
 * entries, then replaces the shared credential map under a mutex. resolveCredentials only reads
 * that map, so it returns null for every reference until loadServers has run, and for any
 * reference dropped by the latest load.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderCredentialReference
import com.quanebex.visink.core.provider.ProviderSessionStore
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServersGateway
import com.quanebex.visink.core.provider.ServerEndpointIdentity
import com.quanebex.visink.core.search.SearchScopePreference
import com.quanebex.visink.core.search.SearchScopePreferenceStore
import com.quanebex.visink.core.search.SearchServerCatalogProvider
import com.quanebex.visink.core.search.SearchServerConnectionInfo
import com.quanebex.visink.core.search.SearchServerId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.URI

internal class EmbySavedSearchServerCatalogProvider(
    private val recentServers: RecentServersGateway,
    private val sessionStore: ProviderSessionStore<EmbySession>,
    private val preferencesStore: SearchScopePreferenceStore
) : SearchServerCatalogProvider, EmbySearchCredentialResolver {
    private val credentialMutex: Mutex = Mutex()
    /**
     * Replaced whole on each loadServers call, never edited in place, and read or written only
     * while holding credentialMutex.
     */
    private var credentialMaterials: Map<ProviderCredentialReference, EmbySearchCredentialMaterial> =
        emptyMap()

    override suspend fun loadServers(): List<SearchServerConnectionInfo> {
        val recents = recentServers.load()
        val session = sessionStore.loadCurrentSession()
        // Null when there is no session or when no recent entry matches the session's endpoint and
        // user.
        val activeRecentId = session?.let { currentRecentId(recents, it) }
        // True when a session exists but matches no recent entry. In that case the session is
        // added as its own entry at index 0 further down, under both scope preferences.
        val sessionIsOutsideCappedAggregate = session != null && activeRecentId == null
        val scopePreference = preferencesStore.loadScopePreference()
        val visible = when (scopePreference) {
            SearchScopePreference.CurrentServerOnly -> {
                // Gives at most one entry. It is empty when the session matches no recent entry,
                // so an unmatched session is then the only entry listed.
                listOfNotNull(recents.firstOrNull { server -> server.id == activeRecentId })
            }

            SearchScopePreference.Aggregated -> {
                // The active recent account is moved to the front. A session that is not a
                // recent account takes one slot of the cap, since it is prepended below.
                val ordered = activeRecentId
                    ?.let { activeId ->
                        recents.firstOrNull { server -> server.id == activeId }
                            ?.let { active -> listOf(active) + recents.filterNot { server -> server.id == activeId } }
                    }
                    ?: recents
                // Deduplication runs after reordering, so the active account is the copy that
                // survives. With a cap of 5 and an unmatched session, 4 recents are kept and the
                // prepended session makes 5 entries at most.
                deduplicatingAccounts(ordered)
                    .take((AGGREGATED_SERVER_CAP - if (sessionIsOutsideCappedAggregate) 1 else 0).coerceAtLeast(0))
            }
        }

        val materials = mutableMapOf<ProviderCredentialReference, EmbySearchCredentialMaterial>()
        val servers = buildList {
            visible.forEach { server ->
                val address = server.activeAddress() ?: return@forEach
                val serverUrl = runCatching { EmbyApiClient.normalizeServerUrl(address.url) }
                    .getOrNull()
                    ?: return@forEach
                val reference = ProviderCredentialReference(EMBY_PROVIDER_ID, server.id)
                val isCurrent = server.id == activeRecentId
                // Only the matched current entry gets the live session and persists
                // reauthentication. Other entries depend on their saved password, and an empty
                // password becomes null.
                materials[reference] = EmbySearchCredentialMaterial(
                    currentSession = session.takeIf { isCurrent },
                    password = server.lastPassword.takeIf(String::isNotEmpty),
                    persistsReauthentication = isCurrent
                )
                add(
                    SearchServerConnectionInfo(
                        id = server.id,
                        role = SearchServerId(server.id),
                        displayName = server.name.ifBlank { displayHost(serverUrl) ?: server.id },
                        serverUrl = serverUrl,
                        username = server.lastUser,
                        credentialReference = reference
                    )
                )
            }
        }.toMutableList()

        if (session != null && sessionIsOutsideCappedAggregate) {
            // Builds an id from serverId, or from the server URL when serverId is blank, plus
            // userId, so this entry gets its own credential reference.
            val currentId = currentSessionServerId(session)
            val reference = ProviderCredentialReference(EMBY_PROVIDER_ID, currentId)
            materials[reference] = EmbySearchCredentialMaterial(
                currentSession = session,
                password = null,
                persistsReauthentication = true
            )
            servers.add(
                0,
                SearchServerConnectionInfo(
                    id = currentId,
                    role = SearchServerId(currentId),
                    displayName = session.serverName.ifBlank { displayHost(session.serverUrl) ?: session.username },
                    serverUrl = session.serverUrl,
                    username = session.username,
                    credentialReference = reference
                )
            )
        }

        // Publishing the whole map at once means earlier references that are absent from this load
        // now resolve to null.
        credentialMutex.withLock { credentialMaterials = materials }
        // Return only the already saved server information; credential objects stay behind
        // their references.
        return servers
    }

    override suspend fun resolveCredentials(
        reference: ProviderCredentialReference
    ): EmbySearchCredentialMaterial? =
        if (reference.providerId != EMBY_PROVIDER_ID) {
            null
        } else {
            credentialMutex.withLock { credentialMaterials[reference] }
        }

    /**
     * Returns null when the session URL does not normalize. Otherwise it prefers the recent entry
     * on the same endpoint whose user matches, trimmed and case-insensitive. If no user matches,
     * it falls back to the endpoint match only when exactly one recent entry has that endpoint.
     */
    private fun currentRecentId(recents: List<RecentServer>, session: EmbySession): String? {
        val normalizedUrl = ServerEndpointIdentity.normalize(session.serverUrl) ?: return null
        val endpointMatches = recents.filter { server ->
            server.activeAddress()
                ?.url
                ?.let(ServerEndpointIdentity::normalize) == normalizedUrl
        }
        return endpointMatches
            .firstOrNull { server -> server.lastUser.trim().equals(session.username.trim(), ignoreCase = true) }
            ?.id
            ?: endpointMatches.singleOrNull()?.id
    }

    /**
     * Keeps the first entry for each pair of normalized endpoint and lowercased user, because
     * seen.add returns false for repeats. Entries whose endpoint does not normalize are always
     * kept.
     */
    private fun deduplicatingAccounts(recents: List<RecentServer>): List<RecentServer> {
        val seen = mutableSetOf<String>()
        return recents.filter { server ->
            val endpoint = server.activeAddress()
                ?.url
                ?.let(ServerEndpointIdentity::normalize)
                ?: return@filter true
            val account = "$endpoint|${server.lastUser.trim().lowercase()}"
            seen.add(account)
        }
    }

    companion object {
        /**
         * Counts the prepended unmatched session toward the limit.
         */
        const val AGGREGATED_SERVER_CAP = 5

        /** A whole-session authority has no password credential. */
        fun currentSessionServerId(session: EmbySession): String =
            "current-session:${session.serverId.trim().ifBlank { session.serverUrl }}:${session.userId}"

        /** Host display must remain best-effort when recent/session data contains an invalid URL. */
        private fun displayHost(serverUrl: String): String? =
            runCatching { URI(serverUrl).host?.takeIf(String::isNotBlank) }.getOrNull()
    }
}
