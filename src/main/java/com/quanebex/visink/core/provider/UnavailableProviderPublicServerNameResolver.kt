/*
 * Resolves no server name: every URL resolves to null.
 */
package com.quanebex.visink.core.provider

object UnavailableProviderPublicServerNameResolver : ProviderPublicServerNameResolver {
    override suspend fun resolve(urlString: String): String? = null
}
