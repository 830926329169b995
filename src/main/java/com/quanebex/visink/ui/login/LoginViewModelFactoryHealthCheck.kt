/*
 * Wraps the runtime services' endpoint health checker as a suspend function from a server URL to
 * reachability and latency.
 */
package com.quanebex.visink.ui.login

import com.quanebex.visink.core.provider.ProviderRuntimeServices

internal class LoginViewModelFactoryHealthCheck(
    private val runtimeServices: ProviderRuntimeServices,
) : suspend (String) -> Pair<Boolean, Int?> {
    override suspend operator fun invoke(url: String): Pair<Boolean, Int?> {
        val health = runtimeServices.endpointHealthChecker.check(url)
        // The second value is the latency in milliseconds and may be null.
        return health.isReachable to health.latencyMs
    }
}
