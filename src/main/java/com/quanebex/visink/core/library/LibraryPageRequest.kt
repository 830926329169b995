/*
 * Holds one page query over a library folder, with its paging window and its sort, filter and
 * facet choices; it is checked when constructed.
 */
package com.quanebex.visink.core.library

data class LibraryPageRequest(
    val folderId: String,
    val folderTitle: String,
    val startIndex: Int,
    val limit: Int,
    val sort: LibrarySortOption = LibrarySortOption.RecentlyAdded,
    val sortDirection: LibrarySortDirection? = null,
    val filter: LibraryContentFilter = LibraryContentFilter.All,
    val facetSelections: List<LibraryFacetSelection> = emptyList(),
    val containsCollections: Boolean = false,
    val listsCollectionItems: Boolean = false,
) {
    /**
     * Construction throws IllegalArgumentException for a blank folder ID, a negative start or a
     * limit of zero or less.
     */
    init {
        require(folderId.isNotBlank()) { "Library folder ID is required." }
        require(startIndex >= 0) { "Library start index must not be negative." }
        require(limit > 0) { "Library page limit must be positive." }
    }

    /**
     * An unset sortDirection falls back to the sort's default, so Name gives Ascending and
     * RecentlyAdded gives Descending.
     */
    val effectiveSortDirection: LibrarySortDirection
        get() = sortDirection ?: sort.defaultDirection
}
