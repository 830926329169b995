/*
 * The result of an endpoint health check, where latencyMs may be null.
 */
package com.quanebex.visink.core.provider

data class ProviderEndpointHealthStatus(
    val isReachable: Boolean,
    val latencyMs: Int?
)
