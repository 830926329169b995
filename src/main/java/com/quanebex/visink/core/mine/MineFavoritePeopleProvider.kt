/*
 * Supplies favorite people in pages on demand, through a suspending call that must run inside a
 * coroutine.
 */
package com.quanebex.visink.core.mine

interface MineFavoritePeopleProvider {
    suspend fun fetchFavoritePeoplePage(
        startIndex: Int,
        limit: Int,
        fresh: Boolean,
    ): MineFavoritePeoplePage
}
