/*
 * Names a stored credential for a provider, and a blank identifier fails construction with
 * IllegalArgumentException.
 */
package com.quanebex.visink.core.provider

data class ProviderCredentialReference(
    val providerId: ProviderId,
    val identifier: String
) {
    init {
        require(identifier.isNotBlank()) { "Credential reference cannot be blank." }
    }
}
