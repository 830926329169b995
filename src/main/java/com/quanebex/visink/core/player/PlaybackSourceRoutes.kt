/*
 * Builds source labels by joining an origin word and an item id with a colon, so home("42") gives
 * "home:42".
 */
package com.quanebex.visink.core.player

object PlaybackSourceRoutes {
    /**
     * A fixed label not built by route, so it carries no item id.
     */
    const val LEGACY_REPOSITORY: String = "legacy.repository.buildPlaybackRequest"

    fun home(itemId: String): String = route("home", itemId)

    fun itemDetail(itemId: String): String = route("item-detail", itemId)

    fun episodeDetail(itemId: String): String = route("episode-detail", itemId)

    fun mine(itemId: String): String = route("mine", itemId)

    fun nextUp(itemId: String): String = route("next-up", itemId)

    fun playerFallback(itemId: String): String = route("player", itemId)

    private fun route(
        origin: String,
        itemId: String,
    ): String = "$origin:$itemId"
}
