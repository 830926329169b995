/*
 * Summary figures: recent runtime in minutes, monthly additions and favorite counts.
 */
package com.quanebex.visink.core.mine

data class MineStats(
    val recentRuntimeMinutes: Int,
    val monthlyAdded: MineRecentCounts,
    val favorites: MineFavoriteCounts,
)
