package com.quanebex.visink.core.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class HomeFlowCoordinator(
    private val config: HomeFlowConfig,
    private val initialState: HomeUiState,
) {
    private val _state = MutableStateFlow(initialState)
    private var providers: HomeProviders = HomeProviders()
    private var providerGeneration: Long = 0L

    /**
     * Loads the resume page, then the hero list built from it, and publishes the merged state.
     * Results are dropped if the providers changed while a request was running.
     */
    suspend fun refreshPlaybackRecords() {
        // The generation is captured before any request starts, so the checks after each
        // suspending call can tell whether the providers were replaced while it ran.
        val generation = providerGeneration
        val resumeProvider = providers.resume
        val resumeOutcome = runRequest(
            "resume",
            timeoutMs = config.standardTimeoutMs,
        ) {
            resumeProvider.invoke()
        }
        if (!isCurrent(generation)) return
        // Staleness is checked first, so a session failure from a replaced provider set is never
        // applied.
        if (applySessionFailure(resumeOutcome, generation)) return

        val resumePage = resumeOutcome.value
        // When the resume page fails, only the error is recorded. The previous resume items and
        // carousel stay on screen.
        if (resumePage == null) {
            _state.update {
                derive(
                    it.copy(
                        playbackRecordsError = resumeOutcome.error,
                    ),
                )
            }
            return
        }

        // This is read after the staleness check with no suspension in between, so it belongs to
        // the same provider set as the resume request.
        val heroProvider = providers.hero
        val heroOutcome = runWithRetries(
            "hero",
            timeoutMs = config.heroTimeoutMs,
            retries = config.heroRetries,
        ) {
            heroProvider.invoke(resumePage)
        }
        if (!isCurrent(generation)) return
        if (applySessionFailure(heroOutcome, generation)) return

        _state.update { current ->
            val heroCarousel = if (heroOutcome.error == null) {
                // A null hero result gives an empty carousel.
                listOfNotNull(heroOutcome.value).map { enrichHero(it, resumePage.items) }
            } else {
                // When the hero request fails, the old carousel is kept but re-enriched with the
                // fresh resume items.
                current.heroCarousel.map { enrichHero(it, resumePage.items) }
            }
            // Keep the currently selected hero selected if it is still in the carousel.
            val selectedId = current.hero?.id
            val selectedIndex = selectedId
                ?.let { id -> heroCarousel.indexOfFirst { it.id == id } }
                ?.takeIf { it >= 0 }
                ?: 0
            derive(
                current.copy(
                    heroCarousel = heroCarousel,
                    heroIndex = selectedIndex,
                    resumeItems = resumePage.items,
                    resumeTotalCount = resumePage.totalCount,
                    heroError = heroOutcome.error,
                    playbackRecordsError = null,
                    hasPlaybackRecordsLoaded = true,
                ),
            )
        }
    }
}
