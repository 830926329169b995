/*
 * Holds one fetched slice of a folder's items with the paging window it came from.
 */
package com.quanebex.visink.core.library

data class LibraryPage(
    val folderId: String,
    val folderTitle: String,
    val items: List<LibraryItem>,
    val totalCount: Int,
    val startIndex: Int,
    val limit: Int
) {
    /**
     * Example: startIndex 40 plus 20 items gives 60, below totalCount 100, so more remain.
     */
    val hasMore: Boolean get() = startIndex + items.size < totalCount
}
