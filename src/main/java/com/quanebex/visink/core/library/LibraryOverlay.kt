/*
 * Models a closed set of overlays: a facet overlay for a given facet kind, or the single Sort
 * overlay.
 */
package com.quanebex.visink.core.library

sealed interface LibraryOverlay {
    data class Facet(val kind: LibraryFacetKind) : LibraryOverlay
    data object Sort : LibraryOverlay
}
