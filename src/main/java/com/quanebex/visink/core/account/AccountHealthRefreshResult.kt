/*
 * Pairs the recent-server list from a health refresh with its probe count.
 */
package com.quanebex.visink.core.account

import com.quanebex.visink.core.provider.RecentServer

data class AccountHealthRefreshResult(
    val recents: List<RecentServer>,
    val probeCount: Int,
)
