/*
 * Implements the items provider with no content: every page echoes the request's folder and paging
 * fields but holds zero items, and filter groups are empty.
 */
package com.quanebex.visink.core.library

object EmptyLibraryItemsProvider : LibraryItemsProvider {
    override val capabilities: LibraryQueryCapabilities = LibraryQueryCapabilities.minimum

    override suspend fun fetchPage(request: LibraryPageRequest): LibraryPage {
        return LibraryPage(
            folderId = request.folderId,
            folderTitle = request.folderTitle,
            items = emptyList(),
            totalCount = 0,
            startIndex = request.startIndex,
            limit = request.limit,
        )
    }

    override suspend fun fetchFilterGroups(request: LibraryFilterGroupsRequest): List<LibraryFilterGroup> {
        return emptyList()
    }

    /**
     * Returns null for every item, so callers never get an enriched copy.
     */
    override suspend fun enrichItem(item: LibraryItem): LibraryItem? {
        return null
    }
}
