package com.quanebex.visink.core.home

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.supervisorScope

internal class HomeFlowCoordinator(
    private var providers: HomeProviders,
    private val config: HomeFlowConfig,
) {
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * supervisorScope keeps a failure in one child from cancelling its siblings. Returning early
     * still waits for the structural and recent jobs before the scope ends.
     */
    private suspend fun performInitialLoad(generation: Long) = supervisorScope {
        // A newer generation means a newer load has started, so this one leaves state alone.
        if (!isCurrent(generation)) return@supervisorScope
        _state.update {
            derive(
                it.copy(
                    visualState = HomeVisualState.Loading,
                    structuralPhase = HomeStructuralPhase.Loading,
                    isHeroLoading = true,
                    isResumeLoading = true,
                    isFoldersLoading = true,
                    isRecentLoading = true,
                    heroErrorMessage = null,
                    resumeErrorMessage = null,
                    folderErrorMessage = null,
                    recentErrorMessage = null,
                    trailingErrors = emptyMap(),
                    loadErrorMessage = null,
                    quotaActionError = null
                )
            )
        }
        // Folders and recent items load alongside the resume-then-hero chain below.
        val structural = async { loadStructuralContent(generation) }
        val recent = async { loadRecentSection(generation) }
        val resumeProvider = providers.resume
        val resumeOutcome = runRequest("resume", config.standardTimeoutMs) {
            resumeProvider.continueWatching(HomeContentPage(limit = config.resumeLimit))
        }
        // A session failure ends this load; sections still in flight finish but nothing later is
        // applied here.
        if (applySessionFailure(resumeOutcome, generation)) return@supervisorScope
        if (isCurrent(generation)) applyResumeOutcome(resumeOutcome)
        val resumeItems = resumeOutcome.value?.items.orEmpty()

        val heroProvider = providers.hero
        // Hero runs after resume because it is built from the resume items, which are empty if
        // resume failed.
        val heroOutcome = runWithRetries("heroCarousel", config.heroTimeoutMs, config.heroRetries) {
            heroProvider.getHeroCarousel(resumeItems)
        }
        if (applySessionFailure(heroOutcome, generation)) return@supervisorScope
        if (isCurrent(generation)) {
            heroOutcome.value
                ?.takeIf { it.isNotEmpty() }
                ?.let { applyExpandedHeroes(it, resumeItems) }
            _state.update {
                derive(
                    it.copy(
                        isHeroLoading = false,
                        heroErrorMessage = heroOutcome.error,
                        isHeroSettled = true
                    )
                )
            }
        }
        // await rethrows a failure from either child.
        structural.await()
        recent.await()
    }

    private suspend fun loadStructuralContent(generation: Long) {
        val folderOutcome = runWithRetries("folders", config.standardTimeoutMs, config.standardRetries) {
            providers.folders.getLoadedFolders()
        }
        if (!isCurrent(generation)) return
        if (applySessionFailure(folderOutcome, generation)) return
        val loadedFolders = folderOutcome.value
        // A null value means the load failed; an empty list is a successful load with no folders.
        if (loadedFolders == null) {
            _state.update {
                derive(
                    it.copy(
                        structuralPhase = HomeStructuralPhase.Failed,
                        folders = emptyList(),
                        visibleFolders = emptyList(),
                        isFoldersLoading = false,
                        folderErrorMessage = folderOutcome.error
                    )
                )
            }
            return
        }
        _state.update {
            derive(
                it.copy(
                    structuralPhase = HomeStructuralPhase.Loading,
                    folders = loadedFolders,
                    folderErrorMessage = null
                )
            )
        }
        // With no folders, no section loads run and the phase goes straight to Loaded.
        if (loadedFolders.isNotEmpty()) loadInitialSections(loadedFolders, generation)
        // Section loads suspend, so a newer load may have started meanwhile.
        if (!isCurrent(generation)) return
        _state.update {
            derive(
                it.copy(
                    structuralPhase = HomeStructuralPhase.Loaded,
                    isFoldersLoading = false
                )
            )
        }
    }

    private suspend fun loadInitialSections(folders: List<HomeFolder>, generation: Long) = coroutineScope {
        val provider = providers.library
        // Permits are clamped to at least 1, since a Semaphore needs one. Example: concurrency 4
        // with 2 folders gives 2 permits.
        val gate = Semaphore(
            maxOf(
                1,
                minOf(
                    config.initialLibraryConcurrency,
                    folders.size
                )
            )
        )
        // Folder id to its position in the folder list.
        val preferredIndices = folders.mapIndexed { index, folder -> folder.id to index }.toMap()
        folders.map { folder ->
            launch {
                loadInitialSection(gate, generation, folder, provider, preferredIndices)
            }
        }.forEach { it.join() }
    }
}
