/*
 * Declares which filters, sorts and facet kinds a library source supports; normalized() puts any
 * declared lists into a consistent form without duplicates.
 */
package com.quanebex.visink.core.library

data class LibraryQueryCapabilities(
    val filters: List<LibraryContentFilter> = listOf(LibraryContentFilter.All),
    val sorts: List<LibrarySortOption> = listOf(LibrarySortOption.RecentlyAdded),
    val facetKinds: List<LibraryFacetKind> = emptyList(),
) {
    /**
     * All is always placed first in filters, and an empty sort list becomes RecentlyAdded alone,
     * e.g. sorts [] gives [RecentlyAdded].
     */
    fun normalized(): LibraryQueryCapabilities = copy(
        filters = (listOf(LibraryContentFilter.All) + filters.filterNot { it == LibraryContentFilter.All }).distinct(),
        sorts = sorts.distinct().ifEmpty { listOf(LibrarySortOption.RecentlyAdded) },
        facetKinds = facetKinds.distinct(),
    )

    companion object {
        // Offers only the All filter and the RecentlyAdded sort, with no facets.
        val minimum = LibraryQueryCapabilities()
        val fullLibraryItems = LibraryQueryCapabilities(
            filters = listOf(
                LibraryContentFilter.All,
                LibraryContentFilter.Unwatched,
                LibraryContentFilter.Resumable,
            ),
            sorts = LibrarySortOption.entries,
            facetKinds = listOf(LibraryFacetKind.Genre, LibraryFacetKind.Studio),
        )
    }
}
