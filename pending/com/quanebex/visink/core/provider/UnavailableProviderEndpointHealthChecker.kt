package com.quanebex.visink.core.provider

/**
 * Always reports failure with a null reason, so callers must cope without one.
 */
object UnavailableProviderEndpointHealthChecker : ProviderEndpointHealthChecker {
    override suspend fun check(urlString: String): ProviderEndpointHealthStatus =
        ProviderEndpointHealthStatus(
            success = false,
            failureReason = null,
        )
}
