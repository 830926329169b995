package com.quanebex.visink.core.library

interface LibraryItemsProvider {
    val capabilities: LibraryQueryCapabilities

    /** How many items the flow hands to one enrichItems call. */
    val enrichmentBatchSize: Int
        get() = 1

    suspend fun fetchPage(request: LibraryPageRequest): LibraryPage

    suspend fun fetchFilterGroups(request: LibraryFilterGroupsRequest): List<LibraryFilterGroup>

    /** Null when the item gained nothing. */
    suspend fun enrichItem(item: LibraryItem): LibraryItem?

    /** Returns only the items that changed. */
    suspend fun enrichItems(items: List<LibraryItem>): List<LibraryItem> = items.mapNotNull { enrichItem(it) }
}
