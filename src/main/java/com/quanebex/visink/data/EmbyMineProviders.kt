/*
 * Builds the four mine providers over one gateway and session, and exposes them together as a
 * MineProviders value. The stats and recent providers receive the same EmbyMineFavoriteTypeCounts
 * instance, so both work from the same favorite-count helper.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.mine.MineContinueProvider
import com.quanebex.visink.core.mine.MineFavoritePeopleProvider
import com.quanebex.visink.core.mine.MineProviders
import com.quanebex.visink.core.mine.MineRecentProvider
import com.quanebex.visink.core.mine.MineStatsProvider
import java.time.Clock
import java.time.ZoneId

class EmbyMineProviders(
    gateway: EmbyMineGateway,
    session: EmbySession,
    clock: Clock = Clock.systemUTC(),
    zoneId: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Created before stats and recent because both take it as a constructor argument.
     */
    private val favoriteTypeCounts = EmbyMineFavoriteTypeCounts(gateway, session)
    private val stats = EmbyMineStatsProvider(gateway, session, clock, zoneId, favoriteTypeCounts)
    private val continueWatching = EmbyMineContinueProvider(gateway, session)
    private val recent = EmbyMineRecentProvider(gateway, session, favoriteTypeCounts)
    private val favoritePeople = EmbyMineFavoritePeopleProvider(gateway, session)

    fun asProviders(): MineProviders = MineProviders(
        stats = stats,
        continueWatching = continueWatching,
        recent = recent,
        favoritePeople = favoritePeople,
    )
}
