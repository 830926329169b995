/*
 * Picks the recent-server entry that belongs to the current session. One variant works on provider
 * entries and also requires the same provider id; the other works on persisted RecentServer
 * entries. Both normalize URLs before comparing and prefer a trimmed, case-insensitive username
 * match.
 */
package com.quanebex.visink.core.provider

object RecentServerSessionMatcher {
    fun currentRecent(
        recents: List<ProviderRecentServer>,
        session: ProviderSessionIdentity,
    ): ProviderRecentServer? {
        // A session URL that fails normalization yields null instead of matching anything.
        val sessionUrl = ServerEndpointIdentity.normalize(session.serverUrl) ?: return null
        val candidates = recents.filter { recent ->
            recent.providerId == session.providerId && recent.endpoints.any {
                ServerEndpointIdentity.normalize(it.url) == sessionUrl
            }
        }
        // 用户名是最近项属主证据，不能只用服务器地址匹配。
        return candidates.firstOrNull { it.username.trim().equals(session.username.trim(), ignoreCase = true) }
            ?: candidates.singleOrNull()
    }

    fun currentPersistedRecent(
        recents: List<RecentServer>,
        session: ProviderSessionIdentity,
    ): RecentServer? {
        val sessionUrl = ServerEndpointIdentity.normalize(session.serverUrl) ?: return null
        val candidates = recents.filter { recent ->
            recent.addresses.any { ServerEndpointIdentity.normalize(it.url) == sessionUrl }
        }
        // With no username match, it falls back only when exactly one candidate shares the
        // address; two or more give null.
        return candidates.firstOrNull { it.lastUser.trim().equals(session.username.trim(), ignoreCase = true) }
            ?: candidates.singleOrNull()
    }
}
