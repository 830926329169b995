/*
 * Holds the URL to load plus a cache key, which defaults to the URL itself.
 */
package com.quanebex.visink.core.artwork

data class ArtworkResource(
    val url: String,
    val cacheIdentity: String = url
)
