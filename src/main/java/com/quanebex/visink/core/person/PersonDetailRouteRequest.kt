/*
 * Lists the destinations a person detail screen can request, sealed so a when over them covers
 * every case.
 */
package com.quanebex.visink.core.person

sealed interface PersonDetailRouteRequest {
    data class MovieDetail(val itemId: String) : PersonDetailRouteRequest
    data class SeriesDetail(val itemId: String) : PersonDetailRouteRequest
    /**
     * Search falls back to the Actor scope when none is given.
     */
    data class Search(
        val prefilledQuery: String,
        val scope: PersonDetailSearchScope = PersonDetailSearchScope.Actor,
    ) : PersonDetailRouteRequest

    data object AccountMenu : PersonDetailRouteRequest
}
