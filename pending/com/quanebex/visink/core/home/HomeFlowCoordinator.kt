package com.quanebex.visink.core.home

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeFlowCoordinator(
    providers: HomeProviders,
    private val config: HomeFlowConfig = HomeFlowConfig(),
) {
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    private var providers = providers
    private var providerGeneration = 0L
    private val initialLoadMutex = Mutex()
    private val pagingMutex = Mutex()
    private val libraryLoadTargets = mutableMapOf<String, Int>()
    private val activeLibraryLoads = mutableSetOf<String>()
    private var resumeLoadTarget = 0
    private var resumeLoadActive = false
    private var recentlyAddedLoadTarget = 0
    private var recentlyAddedLoadActive = false
    private var wakeRefreshActive = false
    private val favoriteMutex = Mutex()
    private val favoriteInFlight = mutableSetOf<String>()
    private var rememberedFocus: HomeFocusTarget? = null
    private var activeInitialLoad: ActiveInitialLoad? = null

    val defaultFocusTarget: HomeFocusTarget
        get() = HomeFocusTarget.NavHome

    val rememberedFocusTarget: HomeFocusTarget?
        get() {
            rememberedFocus
                ?.let(::resolveFocusTarget)
                ?.also { rememberedFocus = it }
            return rememberedFocus
        }

    val preferredFocusTarget: HomeFocusTarget
        get() = rememberedFocusTarget ?: defaultFocusTarget

    fun attachProviders(providers: HomeProviders) {
        this.providers = providers
        // Bumping the generation stops callers from joining loads started for the previous
        // providers. It does not cancel them.
        providerGeneration += 1L
        rememberedFocus = null
        libraryLoadTargets.clear()
        activeLibraryLoads.clear()
        resumeLoadTarget = 0
        resumeLoadActive = false
        recentlyAddedLoadTarget = 0
        recentlyAddedLoadActive = false
        favoriteInFlight.clear()
        activeInitialLoad = null
        _state.value = HomeUiState()
    }

    suspend fun loadInitial(force: Boolean = false) {
        loadInitialIfNeeded(force)
    }

    suspend fun loadInitialIfNeeded(force: Boolean = false) {
        // Captured before locking, so a load that starts before attachProviders runs stays tagged
        // with the old generation and is never joined by callers of the new one.
        val generation = providerGeneration
        val start =
            initialLoadMutex.withLock {
                if (!force && _state.value.hasLoadedInitialContent) return

                // Unless forced, join a load already running for the same provider generation.
                val activeLoad = activeInitialLoad
                if (force || activeLoad == null || activeLoad.generation != generation) {
                    CompletableDeferred<Unit>()
                        .also { completion ->
                            activeInitialLoad = ActiveInitialLoad(generation, completion)
                        }
                        .let { InitialLoadStart(it, owner = true) }
                } else {
                    InitialLoadStart(activeLoad.completion, owner = false)
                }
            }

        // Joiners wait for the owner and then return without loading themselves. They return
        // normally even if the owner's load threw.
        if (!start.owner) {
            start.completion.await()
            return
        }
        try {
            performInitialLoad(generation)
        } finally {
            // Completed in finally so joiners are released even when performInitialLoad fails or
            // is cancelled.
            start.completion.complete(Unit)
            initialLoadMutex.withLock {
                // A forced load or attachProviders may have replaced the active entry meanwhile.
                // Only clear it if it is still this load's own.
                if (activeInitialLoad?.completion === start.completion) activeInitialLoad = null
            }
        }
    }

}
