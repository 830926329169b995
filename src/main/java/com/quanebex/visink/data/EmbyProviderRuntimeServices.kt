/*
 * Groups the Emby session client, recent-servers gateway, endpoint health checker and public
 * server name resolver under the Emby provider id. Clearing the session signs out all sessions and
 * can also remove that server from the recent list.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderEndpointHealthChecker
import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderPublicServerNameResolver
import com.quanebex.visink.core.provider.ProviderRuntimeServices
import com.quanebex.visink.core.provider.ProviderSessionClient
import com.quanebex.visink.core.provider.RecentServersGateway

class EmbyProviderRuntimeServices(
    override val sessionClient: ProviderSessionClient,
    override val recentServersGateway: RecentServersGateway,
    override val endpointHealthChecker: ProviderEndpointHealthChecker,
    override val publicServerNameResolver: ProviderPublicServerNameResolver,
) : ProviderRuntimeServices {
    override val providerId: ProviderId = EMBY_PROVIDER_ID

    override suspend fun clearSession(clearRecentServers: Boolean) {
        // Read the server URL before the sessions are cleared.
        val serverUrl = sessionClient.loadIdentity()?.serverUrl
        sessionClient.clearAllSessions()
        // The entry is removed only when requested and a non-blank URL was known; with no stored
        // identity, the recent list is left untouched.
        if (clearRecentServers && !serverUrl.isNullOrBlank()) {
            recentServersGateway.remove(serverUrl)
        }
    }
}
