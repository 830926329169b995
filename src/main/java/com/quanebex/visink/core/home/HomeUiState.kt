/*
 * Immutable snapshot of the home screen: loading flags, errors and content for each section, plus
 * menu, session and navigation state, all defaulting to an empty idle screen.
 */
package com.quanebex.visink.core.home

data class HomeUiState(
    val visualState: HomeVisualState = HomeVisualState.Idle,
    val structuralPhase: HomeStructuralPhase = HomeStructuralPhase.Idle,
    val heroCarousel: List<HomeHero> = emptyList(),
    val heroIndex: Int = 0,
    val resumeItems: List<HomeResumeItem> = emptyList(),
    val resumeTotalCount: Int = 0,
    val folders: List<HomeFolder> = emptyList(),
    val librarySections: List<HomeLibrarySection> = emptyList(),
    val recentlyAddedItems: List<HomeContentItem> = emptyList(),
    val recentlyAddedTotalCount: Int = 0,
    val heroLoading: Boolean = false,
    val resumeLoading: Boolean = false,
    val foldersLoading: Boolean = false,
    val recentlyAddedLoading: Boolean = false,
    val heroError: String? = null,
    val resumeError: String? = null,
    val foldersError: String? = null,
    val recentlyAddedError: String? = null,
    val sectionErrors: Map<String, String> = emptyMap(),
    val favoriteInFlightItemIds: Set<String> = emptySet(),
    val fieldError: String? = null,
    val sessionFailure: HomeSessionFailure? = null,
    val accountMenuOpen: Boolean = false,
    val hasLoadedInitialContent: Boolean = false,
    val routeRequest: HomeRouteRequest? = null
) {
    /**
     * Picks the carousel entry at heroIndex and falls back to the first entry when the index is
     * out of range (index 4 with three heroes gives the first). It is null only when the carousel
     * is empty.
     */
    val hero: HomeHero?
        get() = heroCarousel.getOrNull(heroIndex) ?: heroCarousel.firstOrNull()
}
