/*
 * Maps an artwork URL to its request headers and cache scope, or to null. Unavailable always
 * returns null.
 */
package com.quanebex.visink.core.artwork

fun interface ArtworkRequestAuthorizer {
    fun authorizationFor(url: String): ArtworkRequestAuthorization?

    companion object {
        val Unavailable = ArtworkRequestAuthorizer { null }
    }
}
