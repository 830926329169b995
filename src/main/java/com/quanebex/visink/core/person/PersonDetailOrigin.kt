/*
 * Places from which a person detail view can be requested.
 */
package com.quanebex.visink.core.person

enum class PersonDetailOrigin {
    Home,
    Library,
    Search,
    SeriesDetailCast,
    MovieDetailCast,
    MineFavoritePerson,
}
