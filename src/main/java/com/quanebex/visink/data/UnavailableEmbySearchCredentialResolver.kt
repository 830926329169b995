/*
 * Supplies an Emby search credential resolver that finds nothing: every lookup returns null,
 * whatever reference it is given.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderCredentialReference

internal object UnavailableEmbySearchCredentialResolver : EmbySearchCredentialResolver {
    override suspend fun resolveCredentials(
        reference: ProviderCredentialReference,
    ): EmbySearchCredentialMaterial? = null
}
