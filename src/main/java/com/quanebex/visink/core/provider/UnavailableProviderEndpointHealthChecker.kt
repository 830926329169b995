package com.quanebex.visink.core.provider

/**
 * Always reports an unreachable endpoint with no latency.
 */
object UnavailableProviderEndpointHealthChecker : ProviderEndpointHealthChecker {
    override suspend fun check(urlString: String): ProviderEndpointHealthStatus =
        ProviderEndpointHealthStatus(
            isReachable = false,
            latencyMs = null,
        )
}
