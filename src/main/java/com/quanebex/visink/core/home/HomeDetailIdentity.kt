/*
 * Distinguishes movie, series and episode detail targets, and an episode may lack its series id.
 */
package com.quanebex.visink.core.home

sealed interface HomeDetailIdentity {
    data class Movie(val itemId: String) : HomeDetailIdentity
    data class Series(val seriesId: String) : HomeDetailIdentity
    data class Episode(val episodeId: String, val seriesId: String?) : HomeDetailIdentity
}
