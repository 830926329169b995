/*
 * Describes a filter-group query for a folder: the content filter, current facet selections and
 * collection flags.
 */
package com.quanebex.visink.core.library

data class LibraryFilterGroupsRequest(
    val folderId: String,
    val filter: LibraryContentFilter = LibraryContentFilter.All,
    val facetSelections: List<LibraryFacetSelection> = emptyList(),
    val containsCollections: Boolean = false,
    val listsCollectionItems: Boolean = false,
) {
    /**
     * Returns a copy without selections of the given kind, while other kinds keep theirs.
     */
    fun excluding(kind: LibraryFacetKind): LibraryFilterGroupsRequest {
        return copy(
            facetSelections = facetSelections.filterNot { it.kind == kind },
        )
    }
}
