/*
 * Contract for reading, checking, creating, re-pointing and clearing a provider's stored session.
 */
package com.quanebex.visink.core.provider

interface ProviderSessionClient {
    fun loadIdentity(): ProviderSessionIdentity?

    suspend fun validateStoredSession(): ProviderSessionValidationResult

    suspend fun authenticateAndCommit(
        credentials: ProviderSessionCredentials,
    ): ProviderSessionAuthenticationResult

    suspend fun validateCurrentSessionEndpoint(
        urlString: String,
    ): ProviderSessionValidationResult

    /**
     * Unlike validateCurrentSessionEndpoint, this does not suspend and reports its outcome only as
     * a Boolean.
     */
    fun rewriteCurrentSessionEndpoint(
        urlString: String,
    ): Boolean

    fun cancelAuthentication()

    suspend fun clearAllSessions()
}
