/*
 * Bundles the gateway, authenticator, credential resolver and session cache for Emby search;
 * resolver and cache have defaults.
 */
package com.quanebex.visink.data

internal data class EmbySearchProviderContext(
    val gateway: EmbySearchGateway,
    val authenticator: LoginAuthenticator,
    val credentialResolver: EmbySearchCredentialResolver = UnavailableEmbySearchCredentialResolver,
    val sessionCache: EmbySearchSessionCache = EmbySearchSessionCache()
)
