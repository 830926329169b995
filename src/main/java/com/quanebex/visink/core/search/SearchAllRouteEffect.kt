/*
 * Navigation requests a search-all screen can emit; only OpenDetail carries data, the id of the
 * chosen item.
 */
package com.quanebex.visink.core.search

sealed interface SearchAllRouteEffect {
    data object OpenHome : SearchAllRouteEffect
    data object OpenMine : SearchAllRouteEffect
    data object OpenAccount : SearchAllRouteEffect
    data object BackToSearch : SearchAllRouteEffect
    data class OpenDetail(val itemId: String) : SearchAllRouteEffect
}
