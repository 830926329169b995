/*
 * Serves paged home rows from an Emby server: one folder's library contents and the recently added
 * list. Each method clamps its paging input, builds the query through EmbyHomeQueries, fetches
 * through the gateway with the stored session, and maps raw items with EmbyHomeMappers, dropping
 * any the mapper rejects.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeContentItem
import com.quanebex.visink.core.home.HomeContentPage
import com.quanebex.visink.core.home.HomeLibraryProvider

class EmbyHomeLibraryProvider(
    private val gateway: EmbyHomeGateway,
    private val session: EmbySession
) : HomeLibraryProvider {
    override suspend fun fetchLibraryPage(
        folderId: String,
        folderTitle: String,
        startIndex: Int,
        limit: Int,
        containsCollections: Boolean
    ): HomeContentPage {
        // Negative starts become 0 and the limit is held to 1..99, so startIndex -5 with limit 150
        // sends StartIndex 0 and Limit 99.
        val safeStart = startIndex.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 99)
        val response = gateway.fetchHomeUserItems(
            session = session,
            query = EmbyHomeQueries.library(
                folderId = folderId,
                startIndex = safeStart,
                limit = safeLimit,
                containsCollections = containsCollections
            )
        )
        val items: List<HomeContentItem> = response.items.orEmpty().mapNotNull { item ->
            EmbyHomeMappers.libraryItem(item, session.serverUrl)
        }
        // When the server sends no total, the count is estimated as start plus mapped items: start
        // 20 with 7 mapped items reports 27, and items the mapper dropped are not counted.
        return HomeContentPage(
            items = items,
            totalCount = response.totalRecordCount ?: (safeStart + items.size),
            startIndex = safeStart,
            limit = safeLimit
        )
    }

    override suspend fun fetchRecentlyAddedPage(
        startIndex: Int,
        limit: Int
    ): HomeContentPage {
        val safeStart = startIndex.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 99)
        val response = gateway.fetchHomeUserItems(
            session = session,
            query = EmbyHomeQueries.recentlyAdded(safeStart, safeLimit)
        )
        val items: List<HomeContentItem> = response.items.orEmpty().mapNotNull { item ->
            EmbyHomeMappers.libraryItem(item, session.serverUrl)
        }
        return HomeContentPage(
            items = items,
            totalCount = response.totalRecordCount ?: (safeStart + items.size),
            startIndex = safeStart,
            limit = safeLimit
        )
    }
}
