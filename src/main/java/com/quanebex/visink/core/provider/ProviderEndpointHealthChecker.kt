/*
 * A suspending check that returns reachability and latency for an endpoint URL string.
 */
package com.quanebex.visink.core.provider

interface ProviderEndpointHealthChecker {
    suspend fun check(urlString: String): ProviderEndpointHealthStatus
}
