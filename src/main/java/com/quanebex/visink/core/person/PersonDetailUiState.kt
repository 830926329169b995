/*
 * Immutable snapshot of a person detail screen, holding the loaded person, the full filmography
 * and a derived filtered, paged slice with its counts. Computed properties then derive the shown
 * name, favorite status, whether more credits remain and which control gets initial focus.
 */
package com.quanebex.visink.core.person

data class PersonDetailUiState(
    val personId: String,
    val fallbackName: String,
    val visualState: PersonDetailVisualState = PersonDetailVisualState.Loading,
    val person: PersonDetailPerson? = null,
    val filmography: List<PersonCredit> = emptyList(),
    val selectedFilter: PersonFilmographyFilter = PersonFilmographyFilter.All,
    val visibleCreditLimit: Int = PAGE_SIZE,
    val visibleCredits: List<PersonCredit> = emptyList(),
    val totalFilteredCreditsCount: Int = 0,
    val seriesCount: Int = 0,
    val movieCount: Int = 0,
    val knownForChips: List<String> = emptyList(),
    val favoriteWriteInFlight: Boolean = false,
    val errorMessage: String? = null,
    val fieldError: String? = null,
    val filmographyLoadFailed: Boolean = false,
    val routeRequest: PersonDetailRouteRequest? = null,
) {
    val displayName: String
        get() = person?.name?.trim().orEmpty().ifBlank {
            fallbackName.trim().ifBlank { "演职人员" }
        }

    val isFavorite: Boolean
        get() = person?.userData?.favorite == true

    val hasMoreVisibleCredits: Boolean
        get() = visibleCredits.size < totalFilteredCreditsCount

    val defaultFocusTarget: PersonDetailFocusTarget
        get() = if (isFavorite) PersonDetailFocusTarget.Search else PersonDetailFocusTarget.Favorite

    companion object {
        const val PAGE_SIZE = 18
        const val MAXIMUM_FILMOGRAPHY_CREDITS = 180
    }
}
