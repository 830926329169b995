/*
 * Implements the session client with no session at all. Identity loads as null, both validations
 * report Missing, and authentication fails with a fixed message. Rewrite, cancel and clear do
 * nothing.
 */
package com.quanebex.visink.core.provider

object UnavailableProviderSessionClient : ProviderSessionClient {
    override fun loadIdentity(): ProviderSessionIdentity? = null

    /**
     * Returns false for every URL, so no rewrite is ever reported as done.
     */
    override fun rewriteCurrentSessionEndpoint(urlString: String): Boolean = false

    override fun cancelAuthentication() = Unit

    override suspend fun validateCurrentSessionEndpoint(urlString: String): ProviderSessionValidationResult =
        ProviderSessionValidationResult.Missing

    override suspend fun authenticateAndCommit(
        credentials: ProviderSessionCredentials,
    ): ProviderSessionAuthenticationResult.Failure = ProviderSessionAuthenticationResult.Failure(
        message = "Provider session is unavailable.",
    )

    override suspend fun validateStoredSession(): ProviderSessionValidationResult =
        ProviderSessionValidationResult.Missing

    override suspend fun clearAllSessions() = Unit
}
