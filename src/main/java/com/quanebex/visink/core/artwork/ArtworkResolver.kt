/*
 * Turns a resolution request into a loadable resource, or into null. Unavailable resolves nothing.
 */
package com.quanebex.visink.core.artwork

fun interface ArtworkResolver {
    fun resolve(request: ArtworkResolutionRequest): ArtworkResource?

    companion object {
        val Unavailable = ArtworkResolver { null }
    }
}
