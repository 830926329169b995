/*
 * Holds one library folder's browsing screen as an immutable snapshot: loaded items, filter, facet
 * and sort choices, filter groups, and overlay and route values, starting idle, empty and
 * unfiltered.
 */
package com.quanebex.visink.core.library

import com.quanebex.visink.core.artwork.ArtworkResource

data class LibraryFlowUiState(
    val folderId: String,
    val folderTitle: String,
    val capabilities: LibraryQueryCapabilities,
    val phase: LibraryFlowPhase = LibraryFlowPhase.Idle,
    val items: List<LibraryItem> = emptyList(),
    val totalCount: Int = 0,
    val selectedFilter: LibraryContentFilter = LibraryContentFilter.All,
    val selectedFacets: Map<LibraryFacetKind, LibraryFacetSelection> = emptyMap(),
    val sort: LibrarySortOption = LibrarySortOption.RecentlyAdded,
    val sortDirection: LibrarySortDirection = LibrarySortDirection.Descending,
    val filterGroups: List<LibraryFilterGroup> = emptyList(),
    val isLoadingFilterGroups: Boolean = false,
    val fieldError: String? = null,
    val atmosphereBackgroundArtwork: ArtworkResource? = null,
    val overlay: LibraryOverlay? = null,
    val routeEffect: LibraryRouteEffect? = null,
) {
    val isLoading: Boolean get() = phase == LibraryFlowPhase.Loading
    /**
     * Compares loaded items with totalCount: 20 of 55 gives true, and the defaults (0 of 0) give
     * false.
     */
    val hasMore: Boolean get() = items.size < totalCount
    /**
     * indexOfFirst yields -1 when no item has the id, which takeIf turns into null.
     */
    fun indexOf(itemId: String): Int? = items.indexOfFirst { it.id == itemId }.takeIf { it >= 0 }
}
