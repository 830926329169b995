/*
 * One page of recent items, plus the overall total and per-type counts.
 */
package com.quanebex.visink.core.mine

data class MineRecentPage(
    val items: List<MineRecentItem>,
    val totalCount: Int,
    val counts: MineRecentCounts,
)
