/*
 * Decides whether person detail may open from an origin: both cast lists, favorite persons and
 * search allow it; Home and Library do not.
 */
package com.quanebex.visink.core.person

object PersonDetailOriginPolicy {
    /**
     * No else branch, so a new origin fails to compile until classified here.
     */
    fun allows(origin: PersonDetailOrigin): Boolean = when (origin) {
        PersonDetailOrigin.SeriesDetailCast,
        PersonDetailOrigin.MovieDetailCast,
        PersonDetailOrigin.MineFavoritePerson,
        PersonDetailOrigin.Search -> true

        PersonDetailOrigin.Home,
        PersonDetailOrigin.Library -> false
    }
}
