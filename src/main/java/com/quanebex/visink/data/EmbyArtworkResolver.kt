/*
 * Turns an artwork reference into an image URL. A revision with the external prefix becomes a path
 * on image.tmdb.org, with a rendition taken from the request. Any other reference is built on the
 * Emby server as Items/{id}/Images/{kind}, with optional tag, maxWidth and quality parameters. The
 * second resolve wraps loose values into a request and forwards it to the first.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkExternalRendition
import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkReference
import com.quanebex.visink.core.artwork.ArtworkResolutionRequest
import com.quanebex.visink.core.artwork.ArtworkResolver
import com.quanebex.visink.core.artwork.ArtworkResource
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object EmbyArtworkResolver : ArtworkResolver {
    private const val TMDB_REVISION_PREFIX = ""

    override fun resolve(request: ArtworkResolutionRequest): ArtworkResource? {
        // A blank item id yields null even when the external branch would not use the id.
        val itemId = request.reference.itemId.trim().takeIf(String::isNotEmpty) ?: return null
        // A prefixed revision returns from here, either with an external URL or with null if
        // nothing is left after trimming; it never falls through to the server URL.
        request.reference.revision?.trim()?.takeIf { it.startsWith(TMDB_REVISION_PREFIX) }?.let { revision ->
            val path = revision.removePrefix(TMDB_REVISION_PREFIX)
                .trim()
                .trimStart(*charArrayOf())
                .takeIf(String::isNotEmpty)
                ?: return null
            // A null rendition is treated as Original. A width is clamped to at least 1, so
            // Width(0) gives .../t/p/1/{path}.jpg and Width(500) gives .../t/p/500/{path}.jpg.
            val rendition = when (val requestedRendition = request.externalRendition) {
                ArtworkExternalRendition.Original, null -> "original"
                is ArtworkExternalRendition.Width -> requestedRendition.pixels.coerceAtLeast(1).toString()
            }
            return ArtworkResource("https://image.tmdb.org/t/p/$rendition/$path.jpg")
        }
        // A server URL is required only for this branch; a missing or unparseable one yields null.
        val baseUrl = request.baseUrl ?: return null
        val origin = baseUrl.toHttpUrlOrNull() ?: return null
        // Indexed kinds clamp negatives to 0, so Backdrop(-1) gives Images/Backdrop/0.
        val imagePath = when (val kind = request.reference.kind) {
            ArtworkKind.Primary -> listOf("Images", "Primary")
            ArtworkKind.Logo -> listOf("Images", "Logo")
            ArtworkKind.Thumb -> listOf("Images", "Thumb")
            is ArtworkKind.Backdrop -> listOf("Images", "Backdrop", kind.index.coerceAtLeast(0).toString())
            is ArtworkKind.Chapter -> listOf("Images", "Chapter", kind.index.coerceAtLeast(0).toString())
        }
        // Any query or fragment on the base URL is dropped. addPathSegment encodes each segment,
        // so an item id containing a slash stays one segment.
        val url = origin.newBuilder().query(null).fragment(null)
            .addPathSegment("Items")
            .addPathSegment(itemId)
            .apply { imagePath.forEach { addPathSegment(it) } }
            .apply {
                request.reference.revision?.trim()?.takeIf(String::isNotEmpty)?.let {
                    addQueryParameter("tag", it)
                }
                // A zero or negative maxWidth is left out. Quality is clamped, so 150 becomes 100
                // and 0 becomes 1.
                request.maxWidth?.takeIf { it > 0 }?.let { addQueryParameter("maxWidth", it.toString()) }
                request.quality?.let { addQueryParameter("quality", it.coerceIn(1, 100).toString()) }
            }
            .build()
            .toString()
        return ArtworkResource(url)
    }

    /**
     * Unlike the request form, this overload needs both an item id and a tag to be non-blank, and
     * returns null otherwise.
     */
    fun resolve(
        serverUrl: String,
        itemId: String?,
        kind: ArtworkKind,
        tag: String?,
        maxWidth: Int?,
        quality: Int?
    ): ArtworkResource? {
        if (itemId.isNullOrBlank() || tag.isNullOrBlank()) return null
        return resolve(
            ArtworkResolutionRequest(
                reference = ArtworkReference(itemId, kind, tag),
                baseUrl = serverUrl,
                maxWidth = maxWidth,
                quality = quality
            )
        )
    }
}
