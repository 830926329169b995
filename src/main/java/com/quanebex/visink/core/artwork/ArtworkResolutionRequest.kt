/*
 * Bundles a reference with the server base URL and an optional width, quality and external
 * rendition for an ArtworkResolver.
 */
package com.quanebex.visink.core.artwork

data class ArtworkResolutionRequest(
    val reference: ArtworkReference,
    val baseUrl: String?,
    val maxWidth: Int? = null,
    val quality: Int? = null,
    val externalRendition: ArtworkExternalRendition? = null
)
