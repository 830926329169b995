/*
 * Navigation targets a caller can request, each carrying the ids its destination needs; Player
 * also carries the resume position in milliseconds.
 */
package com.quanebex.visink.core.mine

sealed interface MineRouteRequest {
    data class ItemDetail(
        val itemId: String,
    ) : MineRouteRequest

    data class MovieDetail(
        val itemId: String,
    ) : MineRouteRequest

    data class PersonDetail(
        val personId: String,
        val name: String,
    ) : MineRouteRequest

    data class Player(
        val itemId: String,
        val resumePositionMs: Long,
    ) : MineRouteRequest
}
