/*
 * Outcome of checking detail access: open the target now, first confirm a server access request,
 * or report the item unavailable by display name.
 */
package com.quanebex.visink.core.search

sealed interface SearchDetailAccessResolution {
    data class Ready(val target: SearchDetailTarget) : SearchDetailAccessResolution

    data class ConfirmationRequired(
        val request: SearchServerAccessRequest,
        val target: SearchDetailTarget,
    ) : SearchDetailAccessResolution

    data class Unavailable(val displayName: String) : SearchDetailAccessResolution
}
