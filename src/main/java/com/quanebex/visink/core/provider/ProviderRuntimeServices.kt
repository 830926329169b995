/*
 * Groups one provider's session client and endpoint health checker with its optional
 * recent-servers gateway and public server name resolver.
 */
package com.quanebex.visink.core.provider

interface ProviderRuntimeServices {
    val providerId: ProviderId
    val sessionClient: ProviderSessionClient
    val endpointHealthChecker: ProviderEndpointHealthChecker
    val recentServersGateway: RecentServersGateway?
    val publicServerNameResolver: ProviderPublicServerNameResolver?

    fun currentSessionIdentity(): ProviderSessionIdentity? {
        // By default the identity comes straight from the session client, so implementations need
        // not override this.
        return sessionClient.loadIdentity()
    }

    suspend fun clearSession(clearRecentServers: Boolean = false)
}
