package com.quanebex.visink.core.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HomeFlowCoordinator {
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    private var rememberedFocus: HomeFocusTarget? = null

    /**
     * Wraps backwards, e.g. index 0 with 3 heroes gives (0 - 1 + 3) % 3 = 2; with zero or one hero
     * nothing changes.
     */
    fun previousHero() = _state.update { state ->
        if (state.heroCarousel.size <= 1) state else state.copy(
            heroIndex = (state.heroIndex - 1 + state.heroCarousel.size) % state.heroCarousel.size,
        )
    }

    fun rememberFocus(target: HomeFocusTarget?) {
        // A null target keeps the previously remembered focus.
        if (target == null) return
        // Falls back to the raw target when it cannot be resolved.
        rememberedFocus = resolveFocusTarget(target) ?: target
    }

    fun navigate(destination: HomePrimaryDestination) {
        val request = when (destination) {
            HomePrimaryDestination.Home -> {
                // Going Home resets the remembered focus to the Home nav entry before scrolling to
                // the top.
                rememberedFocus = HomeFocusTarget.NavHome
                HomeRouteRequest.HomeScrollTop
            }
            HomePrimaryDestination.Search -> HomeRouteRequest.Search
            HomePrimaryDestination.Mine -> HomeRouteRequest.Mine
        }
        emitRoute(request)
    }

    fun openAccountMenu() = _state.update {
        it.copy(accountMenuOpen = true, route = HomeRouteRequest.AccountMenu)
    }

    /**
     * Closing leaves the route field as it is.
     */
    fun closeAccountMenu() = _state.update { it.copy(accountMenuOpen = false) }

    fun playHero(fromResume: Boolean) {
        val hero = _state.value.hero ?: return
        emitRoute(
            HomeRouteRequest.Player(
                itemId = hero.id,
                startPositionMs = if (fromResume) hero.effectiveResumePositionMs else 0L,
                title = hero.playerTitle,
                detailIdentity = hero.detailIdentity,
                officialRating = hero.officialRating,
            ),
        )
    }

    fun openHeroDetail() {
        val hero = _state.value.hero ?: return
        val request = hero.detailIdentity?.let(::homeContextRoute) ?: return
        emitRoute(request)
    }

    fun selectResume(id: String) {
        val item = _state.value.resumeItems.firstOrNull { it.id == id } ?: return
        // Resume items without a detail identity cannot be played, so the selection is ignored.
        val identity = item.detailIdentity ?: return
        emitRoute(
            HomeRouteRequest.Player(
                itemId = item.id,
                startPositionMs = item.resumePositionMs,
                title = item.playerTitle,
                detailIdentity = identity,
                officialRating = item.officialRating,
            ),
        )
    }

    fun selectFolder(id: String) {
        val folder = _state.value.folders.firstOrNull { it.id == id } ?: return
        emitRoute(
            HomeRouteRequest.Library(
                libraryId = folder.id,
                libraryName = folder.title,
                containsCollections = folder.containsCollections,
            ),
        )
    }

    fun selectLibraryItem(id: String) {
        val item = _state.value.librarySections
            .asSequence()
            .flatMap { it.items.asSequence() }
            .firstOrNull { it.id == id }
            ?: return
        selectContentItem(item)
    }

    fun selectRecentlyAddedItem(id: String) {
        val item = _state.value.recentlyAddedItems.firstOrNull { it.id == id } ?: return
        selectContentItem(item)
    }

    fun consumeRoute() = _state.update { it.copy(route = null) }

    fun clearFieldError() = _state.update { it.copy(fieldError = null) }

    private fun selectContentItem(item: HomeContentItem) {
        when (item.kind) {
            HomeContentKind.Movie -> emitRoute(HomeRouteRequest.MovieDetail(item.id))
            HomeContentKind.Series -> emitRoute(HomeRouteRequest.SeriesDetail(item.id))
            // Episodes without a non-blank series id open nothing.
            HomeContentKind.Episode -> item.seriesId
                ?.takeIf { it.isNotBlank() }
                ?.let { emitRoute(HomeRouteRequest.SeriesDetail(it)) }
            HomeContentKind.Collection -> emitRoute(
                HomeRouteRequest.Library(
                    libraryId = item.id,
                    libraryName = item.title,
                    containsCollections = false,
                    isCollectionLibrary = true,
                ),
            )
        }
    }

    /**
     * Blank ids yield null, so no route is emitted.
     */
    private fun homeContextRoute(identity: HomeDetailIdentity): HomeRouteRequest? = when (identity) {
        is HomeDetailIdentity.Series -> identity.seriesId
            .takeIf { it.isNotBlank() }
            ?.let(HomeRouteRequest::SeriesDetail)
        is HomeDetailIdentity.Movie -> identity.itemId
            .takeIf { it.isNotBlank() }
            ?.let(HomeRouteRequest::MovieDetail)
        is HomeDetailIdentity.Episode -> identity.seriesId
            ?.takeIf { it.isNotBlank() }
            ?.let(HomeRouteRequest::SeriesDetail)
    }

    private fun applyResumeOutcome(outcome: Outcome<HomeContentResumePage>) {
        // A null value clears the resume list and sets the count to 0; the error is stored and
        // loading ends either way.
        val page = outcome.value
        _state.update { previous ->
            derive(
                previous.copy(
                    resumeItems = page?.items.orEmpty(),
                    resumeTotalCount = page?.totalCount ?: 0,
                    resumeLoading = false,
                    error = outcome.error,
                ),
            )
        }
    }

    private fun appendHero(hero: HomeHero, resumeItems: List<HomeResumeItem>) {
        val withResumeProgress = enrichHero(hero, resumeItems)
        val heroKey = heroDedupeKey(withResumeProgress)
        _state.update { state ->
            if (state.heroCarousel.any { heroDedupeKey(it) == heroKey }) {
                state
            } else {
                derive(
                    state.copy(
                        heroCarousel = state.heroCarousel + withResumeProgress,
                        heroLoading = false,
                    ),
                )
            }
        }
    }

    private fun applyExpandedHeroes(heroes: List<HomeHero>, resumeItems: List<HomeResumeItem>) {
        // Favorite flags already shown in the carousel win over the freshly loaded ones.
        val previousFavorites = _state.value.heroCarousel.associate { it.id to it.userData.favorite }
        // distinctBy keeps the first hero for each key, so earlier entries in the loaded list take
        // precedence.
        val updated = heroes
            .map { enrichHero(it, resumeItems) }
            .distinctBy { heroDedupeKey(it) }
            .map { hero ->
                previousFavorites[hero.id]?.let { favorite ->
                    hero.copy(userData = hero.userData.copy(favorite = favorite))
                } ?: hero
            }
        // An empty load leaves the current carousel in place instead of clearing it.
        if (updated.isEmpty()) return
        _state.update { state ->
            val nextIndex = HomeHeroCopy.preservedIndex(
                currentId = state.hero?.id,
                currentIndex = state.heroIndex,
                items = updated,
            )
            // The existing state is returned untouched when neither the carousel nor the index
            // would change.
            if (state.heroCarousel == updated && state.heroIndex == nextIndex) {
                state
            } else {
                state.copy(
                    heroCarousel = updated,
                    heroIndex = nextIndex,
                )
            }
        }
    }

    private fun patchHeroFavorite(itemId: String, favorite: Boolean) {
        _state.update { state ->
            state.copy(
                heroCarousel = state.heroCarousel.map { hero ->
                    if (hero.id == itemId) {
                        hero.copy(userData = hero.userData.copy(favorite = favorite))
                    } else {
                        hero
                    }
                },
            )
        }
    }

    // Takes over progress and position from a matching resume entry when the hero has no playback record of its own.
    private fun enrichHero(hero: HomeHero, resumeItems: List<HomeResumeItem>): HomeHero {
        if (hero.hasPlaybackRecord) return hero
        // The first entry matching by item id or by the same content wins.
        val resume = resumeItems.firstOrNull { item ->
            item.id == hero.id || identitiesReferToSameContent(hero.detailIdentity, item.detailIdentity)
        } ?: return hero
        // A resume entry with neither a positive position nor a finite positive progress adds
        // nothing, so the hero is returned unchanged.
        if (resume.resumePositionMs <= 0L && (!resume.progress.isFinite() || resume.progress <= 0.0)) {
            return hero
        }
        // Each field is taken over on its own, so a zero position or a NaN progress keeps the
        // hero's value for that field.
        return hero.copy(
            progress = resume.progress.takeIf { it.isFinite() && it > 0.0 } ?: hero.progress,
            resumePositionMs = resume.resumePositionMs.takeIf { it > 0L } ?: hero.resumePositionMs,
        )
    }

    /**
     * Series and episode identities are matched on series id in any pairing; movies match only
     * movies, and a null resume identity never matches.
     */
    private fun identitiesReferToSameContent(hero: HomeDetailIdentity?, resume: HomeDetailIdentity?): Boolean {
        if (resume == null) return false
        return when {
            hero is HomeDetailIdentity.Episode && resume is HomeDetailIdentity.Episode ->
                hero.episodeId == resume.episodeId
            hero is HomeDetailIdentity.Series && resume is HomeDetailIdentity.Episode ->
                hero.seriesId == resume.seriesId
            hero is HomeDetailIdentity.Episode && resume is HomeDetailIdentity.Series ->
                hero.seriesId == resume.seriesId
            hero is HomeDetailIdentity.Series && resume is HomeDetailIdentity.Series ->
                hero.seriesId == resume.seriesId
            hero is HomeDetailIdentity.Movie && resume is HomeDetailIdentity.Movie ->
                hero.itemId == resume.itemId
            else -> false
        }
    }

    /**
     * Episodes key on their series id when they have one, so Episode(seriesId = "s1") and
     * Series("s1") both map to "series:s1" and share one carousel slot; the episode id is used
     * only when the series id is null.
     */
    private fun heroDedupeKey(hero: HomeHero): String = when (val identity = hero.detailIdentity) {
        is HomeDetailIdentity.Series -> "series:${identity.seriesId}"
        is HomeDetailIdentity.Episode -> "series:${identity.seriesId ?: identity.episodeId}"
        is HomeDetailIdentity.Movie -> "item:${identity.itemId}"
    }

    /**
     * A new route replaces any request that has not yet been consumed.
     */
    private fun emitRoute(route: HomeRouteRequest) = _state.update { it.copy(route = route) }
}
