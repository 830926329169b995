/*
 * Picks one facet value, whose query value defaults to its title.
 */
package com.quanebex.visink.core.library

data class LibraryFacetSelection(
    val kind: LibraryFacetKind,
    val id: String,
    val title: String,
    val queryValue: String = title,
)
