/*
 * Loads one page of resume items via the gateway, clamps the paging inputs, maps the DTOs using
 * the session's server URL, and reports a total count.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeContentResumePage
import com.quanebex.visink.core.home.HomeResumeProvider

class EmbyHomeResumeProvider(
    private val gateway: EmbyHomeGateway,
    private val session: EmbySession,
) : HomeResumeProvider {

    override suspend fun fetchPage(startIndex: Int, limit: Int, fresh: Boolean): HomeContentResumePage {
        val safeOffset = startIndex.coerceAtLeast(0)
        // The limit is clamped to 1..99, so 0 becomes 1 and 500 becomes 99.
        val safeLimit = limit.coerceIn(1, 99)
        val result = gateway.fetchHomeResumeItems(
            session = session,
            query = EmbyHomeQueries.resume(safeOffset, safeLimit),
            fresh = fresh,
        )
        val items = result.items.orEmpty().mapNotNull {
            EmbyHomeMappers.resumeItem(dto = it, serverUrl = session.serverUrl)
        }
        // When the server gives no total, the offset plus the mapped item count is used instead,
        // e.g. 20 + 5 = 25.
        return HomeContentResumePage(
            items = items,
            totalCount = result.totalRecordCount ?: (safeOffset + items.size),
        )
    }
}
