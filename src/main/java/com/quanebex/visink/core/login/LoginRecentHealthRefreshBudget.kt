/*
 * Caps recent server health checks; allowsRefresh accepts at most 24 recents with at most 8
 * addresses each.
 */
package com.quanebex.visink.core.login

import com.quanebex.visink.core.provider.RecentServer

object LoginRecentHealthRefreshBudget {
    const val maxRecentServers: Int = 24
    const val maxBackupAddressesPerRecent: Int = 8
    const val maxConcurrentRecentChecks: Int = 4
    /**
     * Equals 24 × 8, the most addresses a permitted refresh can hold.
     */
    const val maxRequestsPerRefresh: Int = 192

    fun allowsRefresh(recents: List<RecentServer>): Boolean {
        return recents.size <= maxRecentServers &&
            recents.all { it.addresses.size <= maxBackupAddressesPerRecent }
    }
}
