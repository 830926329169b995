package com.quanebex.visink.core.provider

interface ProviderPublicServerNameResolver {
    /**
     * Suspends; the result is always a non-null name for the URL.
     */
    suspend fun resolve(urlString: String): String
}
