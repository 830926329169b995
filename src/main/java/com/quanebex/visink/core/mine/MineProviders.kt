/*
 * Bundles the four data sources of the page so they can be passed as one value.
 */
package com.quanebex.visink.core.mine

data class MineProviders(
    val stats: MineStatsProvider,
    val continueWatching: MineContinueProvider,
    val recent: MineRecentProvider,
    val favoritePeople: MineFavoritePeopleProvider,
)
