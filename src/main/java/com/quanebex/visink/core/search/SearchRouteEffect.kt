/*
 * Lists the navigation effects search can emit; only OpenSearchAll and OpenDetail carry data, a
 * snapshot or an item id.
 */
package com.quanebex.visink.core.search

sealed interface SearchRouteEffect {
    data object OpenHome : SearchRouteEffect
    data object OpenMine : SearchRouteEffect
    data object OpenLogin : SearchRouteEffect
    data object OpenAccount : SearchRouteEffect
    data class OpenSearchAll(val snapshot: SearchSnapshot) : SearchRouteEffect
    data class OpenDetail(val itemId: String) : SearchRouteEffect
}
