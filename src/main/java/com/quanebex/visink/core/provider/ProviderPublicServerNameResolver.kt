package com.quanebex.visink.core.provider

fun interface ProviderPublicServerNameResolver {
    /**
     * Suspends; null when no name is known for the URL.
     */
    suspend fun resolve(urlString: String): String?
}
