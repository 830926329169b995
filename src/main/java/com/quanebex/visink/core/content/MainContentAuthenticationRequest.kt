/*
 * Carries the server URL list and the credentials that MainContentGateway.authenticate receives.
 */
package com.quanebex.visink.core.content

data class MainContentAuthenticationRequest(
    val serverUrls: List<String>,
    val username: String,
    val password: String
)
