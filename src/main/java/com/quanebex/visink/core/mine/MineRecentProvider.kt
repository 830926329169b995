/*
 * Suspending fetch of one filtered page of recent items, by start index and limit.
 */
package com.quanebex.visink.core.mine

interface MineRecentProvider {
    suspend fun fetchRecentPage(
        filter: MineRecentFilter,
        startIndex: Int,
        limit: Int,
    ): MineRecentPage

}
