/*
 * Models the three outcomes of an authentication attempt: success carrying the session identity,
 * failure with a message, or cancellation.
 */
package com.quanebex.visink.core.account

import com.quanebex.visink.core.provider.ProviderSessionIdentity

sealed interface AccountAuthenticationResult {
    data class Success(val sessionIdentity: ProviderSessionIdentity) : AccountAuthenticationResult

    data class Failure(val message: String) : AccountAuthenticationResult

    data object Cancelled : AccountAuthenticationResult
}
