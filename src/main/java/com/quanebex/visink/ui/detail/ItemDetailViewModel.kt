/*
 * Builds the view model behind an item detail screen by handing each user action to a detail-flow
 * coordinator that owns the screen state. The factory gathers the coordinator's dependencies,
 * preferring explicitly supplied runtime dependencies and otherwise falling back to the runtime's
 * current detail services. The factory creates one coroutine scope and shares it between the
 * coordinator and the view model, and the view model cancels it when cleared. Construction starts
 * the initial load, so the UI observes state that the coordinator fills in asynchronously.
 */
package com.quanebex.visink.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.composition.UnavailableProviderContent
import com.quanebex.visink.core.detail.ItemDetailFlowCoordinator
import com.quanebex.visink.core.detail.ItemDetailFocusTarget
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailMediaInfoSelection
import com.quanebex.visink.core.detail.ItemDetailTrackKind
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.detail.ItemDetailVisualState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The view model does not create coordinatorScope but does cancel it, so the same scope must not
 * be reused by another owner.
 */
class ItemDetailViewModel internal constructor(
    private val coordinator: ItemDetailFlowCoordinator,
    private val coordinatorScope: CoroutineScope,
    private val forcedVisualState: ItemDetailVisualState? = null,
) : ViewModel() {
    /**
     * This is the coordinator's own flow, so the UI collects whatever the coordinator emits.
     */
    val state: StateFlow<ItemDetailUiState> = coordinator.state
    val defaultFocusTarget = coordinator.defaultFocusTarget

    init {
        // The override waits for loadInitial to return because both calls run sequentially in the
        // same coroutine.
        viewModelScope.launch {
            coordinator.loadInitial()
            // Applied after the first load so it overrides the loaded presentation
            forcedVisualState?.let(coordinator::applyPresentationOverrideForTesting)
        }
    }

    /**
     * Suspending coordinator calls are launched in viewModelScope and return their Job, while the
     * plain calls below run synchronously on the caller's thread.
     */
    fun retry() = viewModelScope.launch { coordinator.retry() }
    fun refresh() = viewModelScope.launch { coordinator.loadInitial(fresh = true) }
    fun selectSeason(index: Int) = viewModelScope.launch { coordinator.selectSeason(index) }
    fun rememberEpisodeFocus(id: String) = coordinator.rememberEpisodeFocus(id)
    fun selectEpisode(id: String) = coordinator.selectEpisode(id)
    fun openTrackSheet(kind: ItemDetailTrackKind) = coordinator.openTrackSheet(kind)
    fun selectTrackOption(id: String) = coordinator.selectTrackOption(id)
    fun selectMediaInfo(selection: ItemDetailMediaInfoSelection) = coordinator.selectMediaInfo(selection)
    /**
     * A non-null result names the element that should regain focus after the sheet closes.
     */
    fun closeTrackSheet(): ItemDetailFocusTarget? = coordinator.closeTrackSheet()
    fun selectPrimary() = coordinator.selectPrimary()
    fun selectRestart() = coordinator.selectRestart()
    fun toggleFavorite() = viewModelScope.launch { coordinator.toggleFavorite() }
    fun toggleWatched() = viewModelScope.launch { coordinator.toggleWatched() }
    fun selectSearch() = coordinator.selectSearch()
    fun selectCast(index: Int) = coordinator.selectCast(index)
    fun selectSimilar(index: Int) = coordinator.selectSimilar(index)
    fun selectAvatar() = coordinator.selectAvatar()
    fun handleBack(): ItemDetailFocusTarget? = coordinator.handleBack()
    fun consumeRoute() = coordinator.consumeRoute()

    /**
     * Cancelling here stops work that the coordinator launched in its own scope, which
     * viewModelScope would not cancel.
     */
    override fun onCleared() {
        coordinatorScope.cancel()
        super.onCleared()
    }

    class Factory(
        runtime: VisInkRuntime,
        itemId: String,
        kind: ItemDetailKind,
        runtimeDependencies: ItemDetailRuntimeDependencies? = null,
    ) : ViewModelProvider.Factory {
        private val targetRuntime = runtime
        private val dependencies = runtimeDependencies
        private val targetItemId = itemId
        private val targetKind = kind

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // When the runtime currently has no detail services, the unavailable content set is
            // used instead of failing.
            val services = targetRuntime.currentDetailServices() ?: UnavailableProviderContent.detailServices
            val provider = dependencies?.itemProvider ?: services.itemDetails
            // An explicit episodes provider always wins; otherwise only a Series gets
            // services.episodes, so for example a Movie with no override passes null.
            val episodes = dependencies?.episodesProvider
                ?: if (targetKind == ItemDetailKind.Series) services.episodes else null
            val writer = dependencies?.favoriteWriter ?: services.favoriteWriter
            val playedWriterDependency = dependencies?.playedWriter ?: services.playedWriter
            val selectionMemory = dependencies?.selectionMemoryStore
                ?: targetRuntime.playbackSelectionMemory
            // SupervisorJob keeps one failed child from cancelling its siblings, and
            // Main.immediate runs work at once when the caller is already on the main thread.
            val coordinatorScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            // Because modelClass is not consulted, every request through this factory yields an
            // ItemDetailViewModel.
            return ItemDetailViewModel(
                ItemDetailFlowCoordinator(
                    targetKind,
                    targetItemId,
                    provider,
                    episodes,
                    writer,
                    playedWriterDependency,
                    selectionMemory,
                    coordinatorScope,
                ),
                coordinatorScope,
                dependencies?.forcedVisualState,
            ) as T
        }
    }
}
