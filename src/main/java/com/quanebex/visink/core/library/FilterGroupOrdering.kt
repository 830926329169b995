package com.quanebex.visink.core.library

// Orders filter groups by the rank of their kind; kinds without a rank sort last.
internal class FilterGroupOrdering(
    private val ordering: Map<LibraryFacetKind, Int>,
) : Comparator<LibraryFilterGroup> {
    /**
     * Two unranked kinds, or equal ranks, compare as 0 and are left in their relative order by a
     * stable sort.
     */
    override fun compare(
        group: LibraryFilterGroup,
        other: LibraryFilterGroup,
    ): Int = compareValues(
        ordering[group.kind] ?: Int.MAX_VALUE,
        ordering[other.kind] ?: Int.MAX_VALUE,
    )
}
