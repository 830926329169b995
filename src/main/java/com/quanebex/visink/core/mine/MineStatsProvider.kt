/*
 * Suspending source of all summary figures as one MineStats.
 */
package com.quanebex.visink.core.mine

interface MineStatsProvider {
    suspend fun fetchStats(): MineStats
}
