/*
 * A remembered server entry whose activeEndpointId defaults to the first endpoint's id, or to an
 * empty string when there are no endpoints.
 */
package com.quanebex.visink.core.provider

data class ProviderRecentServer(
    val id: String,
    val providerId: ProviderId,
    val name: String,
    val username: String,
    val endpoints: List<ServerEndpoint>,
    val activeEndpointId: String = endpoints.firstOrNull()?.id.orEmpty()
)
