/*
 * Serves the user's favorite people from Emby in pages: it clamps the paging arguments, fetches
 * persons through the gateway with the session, and keeps only the items that map to a person.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.mine.MineFavoritePeoplePage
import com.quanebex.visink.core.mine.MineFavoritePeopleProvider

class EmbyMineFavoritePeopleProvider(
    private val gateway: EmbyMineGateway,
    private val session: EmbySession
) : MineFavoritePeopleProvider {
    override suspend fun fetchFavoritePeoplePage(
        startIndex: Int,
        limit: Int,
        fresh: Boolean
    ): MineFavoritePeoplePage {
        // A limit of 0 becomes 1, and 250 becomes 99.
        val pageSize = limit.coerceIn(1, 99)
        val response = gateway.fetchMinePersons(
            session,
            EmbyMineQueries.favoritePeople(session.userId, startIndex.coerceAtLeast(0), pageSize),
            fresh
        )
        val people = response.items.orEmpty().mapNotNull { it.toMineFavoritePerson(session.serverUrl) }
        // Without a server total, the count is startIndex plus this page's size, for example 20 +
        // 5 = 25.
        return MineFavoritePeoplePage(people, response.totalRecordCount ?: (startIndex + people.size))
    }
}
