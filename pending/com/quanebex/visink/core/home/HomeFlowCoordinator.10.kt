package com.quanebex.visink.core.home

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeFlowCoordinator internal constructor(
    private var providers: HomeProviders,
) {
    private val favoriteMutex = Mutex()
    private var providerGeneration = 0L
    internal val _state = MutableStateFlow(HomeUiState())
    // Ids of items whose favorite write is still running; guarded by favoriteMutex.
    private val favoriteInFlight: MutableSet<String> = mutableSetOf()

    suspend fun toggleHeroFavorite() {
        val item = _state.value.hero ?: return
        val startGeneration = providerGeneration

        // Only one favorite write per item at a time.
        var claimed = false
        favoriteMutex.withLock {
            if (favoriteInFlight.add(item.id)) {
                claimed = true
                _state.update {
                    it.copy(favoriteInFlight = favoriteInFlight.toSet())
                }
            }
        }
        // A tap while this item's write is running is dropped, not queued.
        if (!claimed) return

        // Optimistic update, rolled back if the write fails.
        val previousFavorite = item.userData.favorite
        val optimisticFavorite = !previousFavorite
        patchHeroFavorite(item.id, optimisticFavorite)
        _state.update { it.copy(favoriteError = null) }
        val writer = providers.favoriteWriter
        try {
            writer.setFavorite(item.id, optimisticFavorite)
            // If providers changed during the write, the result belongs to an older generation and
            // must not touch current state.
            if (!isCurrent(startGeneration)) return
            _state.update { it.copy(favoriteError = null) }
        } catch (error: Throwable) {
            // Cancellation is rethrown so the coroutine still stops instead of being reported as a
            // failed favorite.
            if (error is CancellationException) throw error
            if (!isCurrent(startGeneration)) return
            patchHeroFavorite(item.id, previousFavorite)
            if (error is HomeSessionExpiredException) {
                _state.update { it.copy(sessionFailure = HomeSessionFailure(safeMessage(error, "session expired"))) }
                return
            }
            _state.update { it.copy(favoriteError = safeMessage(error, "favorite failed")) }
        } finally {
            // Runs on every exit, including early returns and cancellation, so the item can be
            // toggled again.
            favoriteMutex.withLock {
                favoriteInFlight.remove(item.id)
                if (isCurrent(startGeneration)) {
                    _state.update { it.copy(favoriteInFlight = favoriteInFlight.toSet()) }
                }
            }
        }
    }

    /**
     * Size 0 or 1 leaves state unchanged and avoids modulo by zero; with size 3, index 2 wraps to
     * 0.
     */
    fun advanceHero() = _state.update { s ->
        if (s.heroCarousel.size <= 1) s else s.copy(heroIndex = (s.heroIndex + 1) % s.heroCarousel.size)
    }

}
