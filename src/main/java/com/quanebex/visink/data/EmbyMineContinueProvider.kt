/*
 * Loads one page of resume items for the Mine continue row through the Emby gateway. The limit is
 * clamped to between 1 and the page size, and a negative start index becomes 0. Items that fail
 * conversion are dropped, and a missing total falls back to start index plus the items returned.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.mine.MineContinuePage
import com.quanebex.visink.core.mine.MineContinueProvider

/** Continue-only Emby loader for Mine. */
class EmbyMineContinueProvider(
    private val gateway: EmbyMineGateway,
    private val session: EmbySession,
) : MineContinueProvider {
    override suspend fun fetchContinuePage(
        startIndex: Int,
        limit: Int,
        fresh: Boolean,
    ): MineContinuePage {
        // Example: a limit of 0 becomes 1, and a limit above USER_ITEMS_PAGE_SIZE is cut down to
        // it.
        val safeLimit = limit.coerceIn(1, USER_ITEMS_PAGE_SIZE)
        val response = gateway.fetchMineResumeItems(
            session = session,
            query = EmbyMineQueries.resume(startIndex.coerceAtLeast(0), safeLimit),
            fresh = fresh,
        )
        val items = response.items.orEmpty().mapNotNull { it.toMineContinueItem(session.serverUrl) }
        return MineContinuePage(
            items = items,
            totalCount = response.totalRecordCount ?: (startIndex + items.size),
        )
    }
}
