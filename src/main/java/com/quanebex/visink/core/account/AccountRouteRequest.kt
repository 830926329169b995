/*
 * Closed set of six request variants, so an exhaustive `when` over them stops compiling once a
 * variant is added.
 */
package com.quanebex.visink.core.account

sealed interface AccountRouteRequest {
    data object SignedOut : AccountRouteRequest

    /**
     * Has the same recentId and addressId fields as OpenLoginPrefilled.
     */
    data class LineSwitched(
        val recentId: String,
        val addressId: String,
    ) : AccountRouteRequest

    data class OpenLoginPrefilled(
        val recentId: String,
        val addressId: String,
    ) : AccountRouteRequest

    data object CrossServerSwitched : AccountRouteRequest

    data object OpenSettings : AccountRouteRequest

    data object Dismiss : AccountRouteRequest
}
