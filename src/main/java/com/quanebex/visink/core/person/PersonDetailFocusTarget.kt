/*
 * Focusable elements of the person detail screen; Filter carries a filmography filter and Film an
 * integer index.
 */
package com.quanebex.visink.core.person

sealed interface PersonDetailFocusTarget {
    data object Retry : PersonDetailFocusTarget
    data object Avatar : PersonDetailFocusTarget
    data object Favorite : PersonDetailFocusTarget
    data object Search : PersonDetailFocusTarget
    data class Filter(val filter: PersonFilmographyFilter) : PersonDetailFocusTarget
    data class Film(val index: Int) : PersonDetailFocusTarget
}
