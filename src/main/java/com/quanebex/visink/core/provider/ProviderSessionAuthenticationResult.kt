/*
 * Outcome of an authentication attempt: success, cancellation, or failure carrying a message.
 */
package com.quanebex.visink.core.provider

sealed interface ProviderSessionAuthenticationResult {
    data object Success : ProviderSessionAuthenticationResult
    data object Cancelled : ProviderSessionAuthenticationResult
    /**
     * When the caller gives no kind, it defaults to Connection.
     */
    data class Failure(
        val message: String,
        val kind: ProviderSessionAuthenticationFailureKind = ProviderSessionAuthenticationFailureKind.Connection,
    ) : ProviderSessionAuthenticationResult
}
