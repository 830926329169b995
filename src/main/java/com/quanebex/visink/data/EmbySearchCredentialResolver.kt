package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderCredentialReference

/**
 * Resolves the opaque credential references published to shared search contracts
 * into Emby credential material.
 */
internal interface EmbySearchCredentialResolver {
    /**
     * Returns null when the reference cannot be resolved.
     */
    suspend fun resolveCredentials(
        reference: ProviderCredentialReference
    ): EmbySearchCredentialMaterial?
}
