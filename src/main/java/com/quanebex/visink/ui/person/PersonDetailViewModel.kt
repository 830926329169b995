/*
 * Exposes a person detail screen's state and forwards user actions to a
 * PersonDetailFlowCoordinator, which owns the state and the logic. Suspending actions (load,
 * retry, favorite toggle) run in viewModelScope, and the rest are plain synchronous calls. The
 * nested Factory builds the coordinator, taking each collaborator from explicit dependencies
 * first, then from the runtime's current person services.
 */
package com.quanebex.visink.ui.person

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.composition.ProviderPersonServices
import com.quanebex.visink.core.composition.UnavailableProviderContent
import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.person.PersonDetailFlowCoordinator
import com.quanebex.visink.core.person.PersonDetailProvider
import com.quanebex.visink.core.person.PersonDetailUiState
import com.quanebex.visink.core.person.PersonFilmographyFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PersonDetailViewModel(private val coordinator: PersonDetailFlowCoordinator) : ViewModel() {
    /**
     * This is the coordinator's own flow, not a copy, so the UI observes exactly what the
     * coordinator emits.
     */
    val state: StateFlow<PersonDetailUiState> = coordinator.state

    init {
        // Loading starts once, when the ViewModel is created; later reuse of the same instance
        // does not reload.
        viewModelScope.launch { coordinator.load() }
    }

    /**
     * Returns the launched Job so callers can wait on it; it is cancelled along with
     * viewModelScope when the ViewModel is cleared.
     */
    fun retry(): Job = viewModelScope.launch { coordinator.retry() }

    fun toggleFavorite(): Job = viewModelScope.launch { coordinator.toggleFavorite() }

    /**
     * These forwarding calls launch no coroutine and run on the caller's thread.
     */
    fun selectFilter(filter: PersonFilmographyFilter) = coordinator.selectFilter(filter)

    fun loadMoreIfNeeded(index: Int) = coordinator.loadMoreIfNeeded(index)

    fun openSearch() = coordinator.openSearch()

    fun openFilm(index: Int) = coordinator.openFilm(index)

    fun openAccountMenu() = coordinator.openAccountMenu()

    fun consumeRoute() = coordinator.consumeRoute()

    override fun onCleared() {
        // Coordinator work is cancelled explicitly here, in addition to the framework cancelling
        // viewModelScope on clearing.
        coordinator.cancelPendingOperations()
        super.onCleared()
    }

    class Factory(
        runtime: VisInkRuntime,
        personId: String,
        fallbackName: String,
        runtimeDependencies: PersonDetailRuntimeDependencies? = null,
    ) : ViewModelProvider.Factory {
        private val targetRuntime: VisInkRuntime = runtime
        private val targetPersonId: String = personId
        private val targetFallbackName: String = fallbackName
        private val dependencies: PersonDetailRuntimeDependencies? = runtimeDependencies

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Services are read at create time, so the runtime's state at that moment decides the
            // provider.
            val services: ProviderPersonServices? = targetRuntime.currentPersonServices()
            // Explicit dependencies win over the runtime's current person services.
            val provider: PersonDetailProvider = dependencies?.provider
                ?: services?.personDetails
                ?: UnavailableProviderContent.personDetails
            // Unlike the provider, the favorite writer has no fallback and stays null when neither
            // source supplies one.
            val favoriteWriter: ItemDetailFavoriteWriter? = dependencies?.favoriteWriter
                ?: services?.favoriteWriter
            // The cast is unchecked: a PersonDetailViewModel is returned whatever modelClass was
            // requested.
            return PersonDetailViewModel(
                PersonDetailFlowCoordinator(
                    targetPersonId,
                    targetFallbackName,
                    provider,
                    favoriteWriter,
                ),
            ) as T
        }
    }
}
