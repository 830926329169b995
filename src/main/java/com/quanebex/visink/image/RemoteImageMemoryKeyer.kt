package com.quanebex.visink.image

import android.net.Uri

import coil.key.Keyer
import coil.request.Options

import com.quanebex.visink.core.artwork.ArtworkRequestAuthorizer

/**
 * Memory cache keyer for remote images: the key combines the URL's cache
 * identity, including any artwork cache scope, with the requested size.
 */
class RemoteImageMemoryKeyer(
    private val authorizer: ArtworkRequestAuthorizer = ArtworkRequestAuthorizer.Unavailable,
) : Keyer<Uri> {
    /**
     * Scoped and unscoped loads of one URL get different keys, so they never share memory entries.
     */
    override fun key(data: Uri, options: Options): String? {
        val url = data.toString()
        val cacheScope = authorizer.authorizationFor(url)?.cacheScope
        // This is null for non-http(s) URLs, which leaves them out of Coil's memory cache.
        return cacheKeyFor(url, options.size.toString(), cacheScope)
    }

    companion object {
        @JvmStatic
        fun cacheKeyFor(rawUrl: String?, requestSize: String, cacheScope: String? = null): String? =
            PersistentImageCache.cacheIdentity(rawUrl, cacheScope)?.let { "$it#$requestSize" }
    }
}
