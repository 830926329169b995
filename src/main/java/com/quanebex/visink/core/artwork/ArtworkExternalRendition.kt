/*
 * Selects which external artwork to request: the original, or a rendition of a given pixel width.
 */
package com.quanebex.visink.core.artwork

sealed interface ArtworkExternalRendition {
    data object Original : ArtworkExternalRendition

    data class Width(val pixels: Int) : ArtworkExternalRendition
}
