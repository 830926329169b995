/*
 * Groups the selectable facet options under one facet kind.
 */
package com.quanebex.visink.core.library

data class LibraryFilterGroup(
    val kind: LibraryFacetKind,
    val options: List<LibraryFacetSelection>,
)
