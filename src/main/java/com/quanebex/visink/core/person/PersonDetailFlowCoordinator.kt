/*
 * Drives a person detail screen through a single state flow that the UI observes. `load` fetches
 * the person and the filmography in parallel, then applies the credits before the person. Applying
 * the credits first lets a missing person fall back to the supplied name when credits exist.
 * Filmography is split once into a cached derivation, which filter changes and paging read to
 * rebuild the visible slice. Generation counters let superseded loads and favorite writes discard
 * their results. Navigation is requested by setting `routeRequest`, which the UI clears through
 * `consumeRoute`.
 */
package com.quanebex.visink.core.person

import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.detail.ItemDetailUserData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * When `favoriteWriter` is null, every favorite toggle only reports `FAVORITE_UNAVAILABLE` and
 * never changes the person.
 */
class PersonDetailFlowCoordinator(
    personId: String,
    fallbackName: String,
    private val provider: PersonDetailProvider,
    private val favoriteWriter: ItemDetailFavoriteWriter? = null,
) {
    private val _state = MutableStateFlow(
        PersonDetailUiState(
            personId = personId,
            fallbackName = fallbackName,
        ),
    )
    val state: StateFlow<PersonDetailUiState> = _state.asStateFlow()

    /**
     * Each `load` increments this counter before suspending, so a load whose captured value no
     * longer matches has been superseded.
     */
    private var loadGeneration = 0
    /**
     * Bumped by each favorite toggle and by `cancelPendingOperations`; a write acts on its outcome
     * only while its captured value still matches.
     */
    private var favoriteMutationGeneration = 0
    /**
     * Used with `tryLock` only, so a toggle that arrives while another is running is dropped
     * rather than queued.
     */
    private val favoriteMutex = Mutex()
    /**
     * `rebuildVisibleCredits` reads this rather than the state, so it must be replaced before the
     * state is rebuilt from it.
     */
    private var filmographyDerivation = FilmographyDerivation.empty()

    suspend fun load(fresh: Boolean = false) {
        // The generation is claimed before any suspension, so a later call started during the
        // fetch immediately invalidates this one.
        val loadId = loadGeneration + 1
        loadGeneration = loadId
        val requestedPersonId = _state.value.personId
        // A blank id is reported as not found without calling the provider, and nothing else in
        // the state is reset.
        if (requestedPersonId.isBlank()) {
            _state.update {
                it.copy(
                    visualState = PersonDetailVisualState.ErrorNotFound,
                    errorMessage = "person not found",
                )
            }
            return
        }
        // Resets paging to the first page and clears earlier filmography errors; the visible list
        // is rebuilt from the previous derivation until new credits arrive.
        _state.update {
            rebuildVisibleCredits(
                it.copy(
                    visualState = PersonDetailVisualState.Loading,
                    visibleCreditLimit = VISIBLE_CREDIT_PAGE_SIZE,
                    fieldError = null,
                    filmographyLoadFailed = false,
                ),
            )
        }
        val fallbackName = _state.value.fallbackName
        // Both fetches are wrapped by `captureLoadResult`, so one failing does not cancel its
        // sibling, and the scope returns only after both finish.
        val (personResult, filmographyResult) = coroutineScope {
            val personRequest = async {
                captureLoadResult { provider.fetchPerson(requestedPersonId, fallbackName, fresh) }
            }
            val filmographyRequest = async {
                captureLoadResult { provider.fetchFilmography(requestedPersonId, FILMOGRAPHY_LIMIT, fresh) }
            }
            personRequest.await() to filmographyRequest.await()
        }
        // Checked after the suspension, because another load or a cancel may have happened while
        // the fetches ran.
        if (!isCurrent(loadId, requestedPersonId)) return
        // Credits are applied first so the person-failure branch below can see whether any credits
        // exist; a failed fetch clears the old credits rather than keeping them.
        filmographyResult.fold(
            onSuccess = { applyFilmography(it.take(FILMOGRAPHY_LIMIT)) },
            onFailure = {
                applyFilmography(emptyList())
                _state.update { state ->
                    state.copy(
                        filmographyLoadFailed = true,
                        fieldError = FILMOGRAPHY_LOAD_FAILED,
                    )
                }
            },
        )
        if (!isCurrent(loadId, requestedPersonId)) return
        personResult.fold(
            onSuccess = { person ->
                _state.update {
                    it.copy(
                        person = person,
                        visualState = PersonDetailVisualState.Loaded,
                        errorMessage = null,
                    )
                }
            },
            onFailure = { failure ->
                val current = _state.value
                // A missing person still shows as loaded when credits and a fallback name are available.
                if (
                    failure is ItemDetailException.NotFound &&
                    current.filmography.isNotEmpty() &&
                    current.fallbackName.isNotBlank()
                ) {
                    // Builds a minimal person from the trimmed fallback name, so the screen shows
                    // credits instead of an error page.
                    _state.update {
                        it.copy(
                            visualState = PersonDetailVisualState.Loaded,
                            person = PersonDetailPerson(
                                id = requestedPersonId,
                                name = current.fallbackName.trim(),
                            ),
                            errorMessage = null,
                        )
                    }
                    return
                }
                val visualState = when {
                    failure is ItemDetailException.AuthRequired -> PersonDetailVisualState.ErrorAuth
                    failure is ItemDetailException.NotFound -> PersonDetailVisualState.ErrorNotFound
                    else -> PersonDetailVisualState.ErrorNetwork
                }
                _state.update {
                    it.copy(
                        visualState = visualState,
                        errorMessage = failure.message,
                    )
                }
            },
        )
    }

    suspend fun retry() {
        // `fresh = true` is passed through to both provider calls.
        load(fresh = true)
    }

    /**
     * Bumping both generations makes every in-flight load and favorite write drop its result. The
     * in-flight write's finally then skips clearing favoriteWriteInFlight, so it is cleared here.
     */
    fun cancelPendingOperations() {
        loadGeneration += 1
        favoriteMutationGeneration += 1
        _state.update {
            it.copy(
                favoriteWriteInFlight = false,
            )
        }
    }

    fun selectFilter(filter: PersonFilmographyFilter) {
        // Changing the filter always returns to the first page of 18 credits for the new list.
        _state.update { state ->
            rebuildVisibleCredits(
                state.copy(
                    selectedFilter = filter,
                    visibleCreditLimit = VISIBLE_CREDIT_PAGE_SIZE,
                ),
            )
        }
    }

    fun loadMoreIfNeeded(currentIndex: Int) {
        val state = _state.value
        // Expands only when the index is within the last 6 visible rows; with 18 visible, an index
        // of 12 or more triggers it.
        if (
            !state.hasMoreVisibleCredits ||
            currentIndex < maxOf(0, state.visibleCredits.size - LOAD_MORE_THRESHOLD)
        ) return
        // The limit grows by one page but is capped at the filtered total. With 25 filtered
        // credits and a limit of 18, the limit becomes 25 rather than 36.
        _state.update { current ->
            rebuildVisibleCredits(
                current.copy(
                    visibleCreditLimit = minOf(
                        current.totalFilteredCreditsCount,
                        current.visibleCreditLimit + VISIBLE_CREDIT_PAGE_SIZE,
                    ),
                ),
            )
        }
    }

    suspend fun toggleFavorite() {
        // Returning here skips the outer finally, which is correct because the lock was never
        // acquired.
        if (!favoriteMutex.tryLock()) return
        try {
            val writer = favoriteWriter
            if (writer == null) {
                _state.update { it.copy(fieldError = FAVORITE_UNAVAILABLE) }
                return
            }
            // With no loaded person there is nothing to toggle, and the return still passes
            // through the finally that unlocks.
            val person = _state.value.person ?: return
            val originalFavorite = person.userData.favorite
            val requestedFavorite = !originalFavorite
            val mutationGeneration = favoriteMutationGeneration + 1
            favoriteMutationGeneration = mutationGeneration
            // Optimistic update: the flipped flag is shown before the write completes.
            _state.update {
                it.copy(
                    person = person.copy(
                        userData = person.userData.copy(favorite = requestedFavorite),
                    ),
                    favoriteWriteInFlight = true,
                    fieldError = null,
                )
            }
            try {
                writer.setFavorite(person.id, requestedFavorite)
                // A successful write keeps the optimistic value; only the field error is cleared,
                // and only if this write is still current.
                if (isCurrentFavoriteMutation(mutationGeneration, person.id)) {
                    _state.update { it.copy(fieldError = null) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Roll back the optimistic toggle and report the failed write.
                if (isCurrentFavoriteMutation(mutationGeneration, person.id)) {
                    // Restores the value from before the toggle on the person currently in state,
                    // keeping any other fields that changed meanwhile.
                    _state.update { current ->
                        val currentPerson = current.person
                        if (currentPerson == null) {
                            current
                        } else {
                            current.copy(
                                person = currentPerson.copy(
                                    userData = currentPerson.userData.copy(favorite = originalFavorite),
                                ),
                                fieldError = FAVORITE_WRITE_FAILED,
                            )
                        }
                    }
                }
            } finally {
                // Skipped for a superseded write, since the newer write or
                // `cancelPendingOperations` now owns this flag.
                if (isCurrentFavoriteMutation(mutationGeneration, person.id)) {
                    _state.update { it.copy(favoriteWriteInFlight = false) }
                }
            }
        } finally {
            favoriteMutex.unlock()
        }
    }

    fun openSearch() {
        emitRoute(PersonDetailRouteRequest.Search(_state.value.displayName))
    }

    fun openAccountMenu() {
        emitRoute(PersonDetailRouteRequest.AccountMenu)
    }

    fun openFilm(index: Int) {
        // An index outside the visible slice is ignored instead of throwing.
        val film = _state.value.visibleCredits.getOrNull(index) ?: return
        emitRoute(
            when (film.kind) {
                PersonCreditKind.Series -> PersonDetailRouteRequest.SeriesDetail(film.id)
                PersonCreditKind.Movie -> PersonDetailRouteRequest.MovieDetail(film.id)
            },
        )
    }

    fun consumeRoute() {
        // The route stays in state until consumed, so the UI must call this after navigating or
        // the same request remains pending.
        _state.update { it.copy(routeRequest = null) }
    }

    fun dismissFieldError() {
        _state.update { it.copy(fieldError = null) }
    }

    private fun applyFilmography(credits: List<PersonCredit>) {
        // The derivation is replaced before the update because `rebuildVisibleCredits` reads the
        // field, not the state passed in.
        filmographyDerivation = FilmographyDerivation.from(credits.take(FILMOGRAPHY_LIMIT))
        _state.update { state ->
            rebuildVisibleCredits(
                state.copy(
                    filmography = filmographyDerivation.all,
                    seriesCount = filmographyDerivation.series.size,
                    movieCount = filmographyDerivation.movies.size,
                    knownForChips = filmographyDerivation.knownForChips,
                ),
            )
        }
    }

    private fun rebuildVisibleCredits(state: PersonDetailUiState): PersonDetailUiState {
        // The visible list is a prefix of the filtered credits of length `visibleCreditLimit`, and
        // the total is kept for paging checks.
        val credits = filmographyDerivation.creditsFor(state.selectedFilter)
        return state.copy(
            totalFilteredCreditsCount = credits.size,
            visibleCredits = credits.take(state.visibleCreditLimit),
        )
    }

    // Results of a superseded load, or for a person no longer shown, are dropped.
    private fun isCurrent(loadGeneration: Int, personId: String): Boolean {
        return loadGeneration == this.loadGeneration && _state.value.personId == personId
    }

    private fun isCurrentFavoriteMutation(mutationGeneration: Int, personId: String): Boolean {
        // Also requires the shown person's id to match, so a write for a person no longer shown
        // leaves the state alone.
        return mutationGeneration == favoriteMutationGeneration &&
            _state.value.person?.id == personId
    }

    private suspend fun <Value> captureLoadResult(block: suspend () -> Value): Result<Value> {
        return try {
            // On the JVM the coroutine cancellation exception is this same type, so cancellation
            // propagates while all other throwables become failures.
            Result.success(block())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    private fun emitRoute(request: PersonDetailRouteRequest) {
        // Overwrites any unconsumed request, so only the latest route is kept.
        _state.update { it.copy(routeRequest = request) }
    }

    /**
     * The three credit lists share one order: series and movies are filtered from `all` without
     * re-sorting.
     */
    private data class FilmographyDerivation(
        val all: List<PersonCredit>,
        val series: List<PersonCredit>,
        val movies: List<PersonCredit>,
        val knownForChips: List<String>,
    ) {
        fun creditsFor(filter: PersonFilmographyFilter): List<PersonCredit> {
            return when (filter) {
                PersonFilmographyFilter.All -> all
                PersonFilmographyFilter.Series -> series
                PersonFilmographyFilter.Movies -> movies
            }
        }

        companion object {
            fun empty(): FilmographyDerivation =
                FilmographyDerivation(emptyList(), emptyList(), emptyList(), emptyList())

            fun from(credits: List<PersonCredit>): FilmographyDerivation {
                val all = credits.toList()
                // Each credit lands in series or movies by kind, so with two kinds the two counts
                // sum to the size of `all`.
                val series = all.filter { it.kind == PersonCreditKind.Series }
                val movies = all.filter { it.kind == PersonCreditKind.Movie }
                // Genres are trimmed and blank ones skipped before counting; a genre listed twice
                // on one credit counts twice.
                val genreCounts = linkedMapOf<String, Int>()
                all.asSequence()
                    .flatMap { it.genres.asSequence() }
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { genre ->
                        genreCounts[genre] = genreCounts.getOrDefault(genre, 0) + 1
                    }
                // Most frequent genres first, ties broken alphabetically.
                val knownForChips = genreCounts.entries
                    .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                    .take(KNOWN_FOR_CHIP_LIMIT)
                    .map { it.key }
                return FilmographyDerivation(all, series, movies, knownForChips)
            }
        }
    }

    companion object {
        /**
         * Caps the credits requested from the provider and those kept; the visible list grows in
         * pages of 18.
         */
        private const val FILMOGRAPHY_LIMIT = 180
        private const val VISIBLE_CREDIT_PAGE_SIZE = 18
        private const val LOAD_MORE_THRESHOLD = 6
        private const val KNOWN_FOR_CHIP_LIMIT = 4
        const val FAVORITE_UNAVAILABLE = "收藏功能不可用"
        const val FAVORITE_WRITE_FAILED = "收藏写回失败"
        const val FILMOGRAPHY_LOAD_FAILED = "作品列表加载失败"
    }
}
