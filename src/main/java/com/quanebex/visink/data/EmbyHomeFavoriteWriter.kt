/*
 * Forwards favorite toggles to the home gateway with the session fixed at construction, so callers
 * pass only an item id and flag.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeFavoriteWriter

class EmbyHomeFavoriteWriter(
    private val gateway: EmbyHomeGateway,
    private val session: EmbySession
) : HomeFavoriteWriter {
    override suspend fun setFavorite(itemId: String, favorite: Boolean) {
        gateway.setHomeFavorite(session, itemId, favorite)
    }
}
