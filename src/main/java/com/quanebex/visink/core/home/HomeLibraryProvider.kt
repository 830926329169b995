/*
 * Defines suspend paging calls for one library folder and for recently added items, each returning
 * one HomeContentPage from startIndex and limit.
 */
package com.quanebex.visink.core.home

interface HomeLibraryProvider {
    suspend fun fetchLibraryPage(
        folderId: String,
        folderTitle: String,
        startIndex: Int,
        limit: Int,
        containsCollections: Boolean = false
    ): HomeContentPage

    suspend fun fetchRecentlyAddedPage(startIndex: Int, limit: Int): HomeContentPage
}
