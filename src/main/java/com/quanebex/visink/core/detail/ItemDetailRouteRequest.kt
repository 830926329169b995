/*
 * Closed set of navigation requests from the item detail screen; the objects carry nothing, and
 * each class carries the ids or text its destination needs.
 */
package com.quanebex.visink.core.detail

sealed interface ItemDetailRouteRequest {
    data object NavigateBack : ItemDetailRouteRequest

    data object AccountMenu : ItemDetailRouteRequest

    data class Search(val query: String) : ItemDetailRouteRequest

    data class MovieDetail(val itemId: String) : ItemDetailRouteRequest

    data class ItemDetail(val itemId: String) : ItemDetailRouteRequest

    data class PersonDetail(
        val personId: String,
        val name: String,
    ) : ItemDetailRouteRequest

    /**
     * seriesId may be null, and officialRating defaults to null when omitted.
     */
    data class Player(
        val itemId: String,
        val title: String,
        val itemType: String,
        val seriesId: String?,
        val resumePositionTicks: Long,
        val selection: ItemDetailPlaybackSelection,
        val officialRating: String? = null,
    ) : ItemDetailRouteRequest
}
