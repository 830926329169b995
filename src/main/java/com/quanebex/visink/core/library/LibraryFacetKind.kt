/*
 * Lists the facet kinds a library can be filtered by: genre or studio.
 */
package com.quanebex.visink.core.library

enum class LibraryFacetKind {
    Genre,
    Studio,
}
