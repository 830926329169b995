/*
 * Holds the home screen's state in one MutableStateFlow, which loaders, paging loops and user
 * actions all write into with update, compareAndSet or assignment; many writes pass through
 * derive, which recomputes visualState from the loading flags, errors and content. A provider
 * generation counter, raised by attachProviders, is captured when a load starts and checked with
 * isCurrent before its results are written, so results that arrive after a provider swap are
 * dropped. The initial load runs resume and then hero in sequence, while folders with their
 * sections and Recently Added run as parallel children of a supervisorScope. Resume, library
 * sections and Recently Added page the same way: a caller raises a target under pagingMutex, and
 * one catch-up loop per list fetches pages until the target is met, then checks again. Provider
 * calls go through runRequest or runWithRetries, which turn timeouts and exceptions into Outcome
 * values and flag expired sessions for applySessionFailure.
 */
package com.quanebex.visink.core.home

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

private data class LibraryKey(
    val timestamp: Long?,
    val itemKey: String,
    val providerId: String,
)

// Coordinates the home screen: derives its visual state from the loaded data, resolves
// focus targets against the current content, retries provider requests and handles
// session failures.
class HomeFlowCoordinator(
    providers: HomeProviders,
    internal val config: HomeFlowConfig = HomeFlowConfig(),
) {
    /**
     * Mutable backing for state; it is internal, so other code in the same module can read and
     * write it too.
     */
    internal val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * Replaced only by attachProviders; request paths copy the provider they need into a local
     * first, so a swap during a request does not change which provider that request finishes on.
     */
    private var providers = providers
    /**
     * Raised by one on each attachProviders; loads remember the value they started with and stop
     * writing once isCurrent reports it as stale.
     */
    private var providerGeneration = 0L
    /**
     * Guards activeInitialLoad together with the hasLoadedInitialContent check, so two callers
     * cannot both decide to start a load.
     */
    private val initialLoadMutex = Mutex()
    /**
     * Guards the load targets and busy flags of all three paged lists (resume, library sections,
     * Recently Added).
     */
    private val pagingMutex = Mutex()

    // Number of items each library section should hold, keyed by folder id
    private val libraryLoadTargets = mutableMapOf<String, Int>()

    // Folder ids with a catch-up load in flight
    private val activeLibraryLoads = mutableSetOf<String>()
    /**
     * Item count the resume row should reach; it only grows, until attachProviders resets it to 0.
     */
    private var resumeLoadTarget = 0
    /**
     * True while a catchUpResume loop runs, so at most one loop pages resume at a time.
     */
    private var resumeLoadActive = false
    // Recently Added catch-up: busy flag and the item count to load up to.
    private var recentlyAddedLoadTarget = 0
    private var recentlyAddedLoadActive = false

    // Guards against overlapping wake refreshes.
    private var wakeRefreshActive = false
    /**
     * Serialises changes to favoriteInFlight and the publishing of its snapshot into state.
     */
    private val favoriteMutex = Mutex()
    // Ids of items whose favorite write is still running; guarded by favoriteMutex.
    private val favoriteInFlight = mutableSetOf<String>()
    /**
     * Last focus target handed to rememberFocus or set by navigate; cleared on provider swap.
     */
    private var rememberedFocus: HomeFocusTarget? = null
    /**
     * The initial load that currently owns the work; later callers for the same generation await
     * its completion instead of loading again.
     */
    private var activeInitialLoad: ActiveInitialLoad? = null

    /**
     * Fixed fallback focus, used when nothing has been remembered.
     */
    val defaultFocusTarget: HomeFocusTarget
        get() = HomeFocusTarget.NavHome

    /**
     * Re-resolves the stored target against the current content on every read and stores the
     * result. If resolution gives null (no hero, or no section for the folder), the stored target
     * is kept and returned unchanged. Example: a stored ResumeCard(12) with a total of 5 resume
     * items becomes ResumeCard(4) and is saved.
     */
    val rememberedFocusTarget: HomeFocusTarget?
        get() {
            rememberedFocus
                ?.let(::resolveFocusTarget)
                ?.also { rememberedFocus = it }
            return rememberedFocus
        }

    /**
     * NavHome is used only when nothing has been remembered.
     */
    val preferredFocusTarget: HomeFocusTarget
        get() = rememberedFocusTarget ?: defaultFocusTarget

    /**
     * Swapping providers bumps the generation, so loops and requests still running for the old
     * providers stop writing at their next isCurrent check; targets, busy flags, focus and the
     * whole published state are reset.
     */
    fun attachProviders(providers: HomeProviders) {
        this.providers = providers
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

    /**
     * Delegates without changes, so loadInitial() with the default argument also skips when
     * content is already loaded.
     */
    suspend fun loadInitial(force: Boolean = false) {
        loadInitialIfNeeded(force)
    }

    /**
     * Either becomes the owner and runs performInitialLoad, or awaits the owner's completion; with
     * force false and content already loaded it returns at once.
     */
    suspend fun loadInitialIfNeeded(force: Boolean = false) {
        // Captured before the lock, so the load is tied to the providers seen when the call began.
        val generation = providerGeneration
        val start =
            initialLoadMutex.withLock {
                if (!force && _state.value.hasLoadedInitialContent) return

                // Unless forced, join a load already running for the same provider generation.
                val activeLoad = activeInitialLoad
                // A forced call, no running load, or one from an older generation makes this
                // caller the new owner and replaces activeInitialLoad; an older owner keeps
                // running, and its waiters keep awaiting the old deferred.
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

        // Joiners return once the owner finishes, whether its load succeeded, failed or was
        // cancelled.
        if (!start.owner) {
            start.completion.await()
            return
        }
        // The finally block completes the deferred even when the load throws or is cancelled, so
        // joiners never wait forever.
        try {
            performInitialLoad(generation)
        } finally {
            start.completion.complete(Unit)
            initialLoadMutex.withLock {
                // Identity check: an older owner finishing after a forced newer load must not
                // clear the newer load's record.
                if (activeInitialLoad?.completion === start.completion) activeInitialLoad = null
            }
        }
    }


    /**
     * Result of the locked decision: the deferred to await or complete, and whether this caller
     * runs the load.
     */
    private data class InitialLoadStart(
        val completion: CompletableDeferred<Unit>,
        val owner: Boolean
    )

    /**
     * Binds a running load's deferred to its generation, so a caller only joins a load for the
     * same providers.
     */
    private data class ActiveInitialLoad(
        val generation: Long,
        val completion: CompletableDeferred<Unit>
    )

    /**
     * supervisorScope keeps a failure in the structural or recent child from cancelling the other;
     * such a failure is thrown again at its await.
     */
    private suspend fun performInitialLoad(generation: Long) = supervisorScope {
        if (!isCurrent(generation)) return@supervisorScope
        /**
         * Marks all four areas loading and clears earlier errors before any request. derive then
         * sets visualState: on a first load Loading stays, but on a forced reload where
         * hasLoadedInitialContent is already true and old content exists it becomes Loaded.
         */
        _state.update {
            derive(
                it.copy(
                    visualState = HomeVisualState.Loading,
                    structuralPhase = HomeStructuralPhase.Loading,
                    heroLoading = true,
                    resumeLoading = true,
                    foldersLoading = true,
                    recentlyAddedLoading = true,
                    heroError = null,
                    resumeError = null,
                    foldersError = null,
                    recentlyAddedError = null,
                    sectionErrors = emptyMap()
                )
            )
        }
        /**
         * Folders with sections and Recently Added start here and run alongside the
         * resume-then-hero chain below.
         */
        val structural = async { loadStructuralContent(generation) }
        val recent = async { RecentLoad(this@HomeFlowCoordinator, generation)(this) }
        val resumeProvider = providers.resume
        /**
         * Resume gets a single attempt; hero below uses retries.
         */
        val resumeOutcome = runRequest("resume", config.standardTimeoutMs) {
            fetchResumeOutcome(resumeProvider, this@HomeFlowCoordinator)
        }
        /**
         * On session expiry the hero step is skipped and hasLoadedInitialContent stays unset, but
         * supervisorScope still waits for both children before it returns.
         */
        if (applySessionFailure(resumeOutcome, generation)) return@supervisorScope
        if (isCurrent(generation)) applyResumeOutcome(resumeOutcome)
        /**
         * Empty when resume failed; these items feed both the hero request and enrichHero.
         */
        val resumeItems = resumeOutcome.value?.items.orEmpty()

        val heroProvider = providers.hero
        /**
         * Makes heroRetries + 1 attempts at most, stopping at the first success or session expiry.
         */
        val heroOutcome = runWithRetries("heroCarousel", config.heroTimeoutMs, config.heroRetries) {
            HeroFetch(heroProvider, resumeItems, this@HomeFlowCoordinator, generation)()
        }
        if (applySessionFailure(heroOutcome, generation)) return@supervisorScope
        /**
         * hasLoadedInitialContent is set only here, and it is set even when the hero request
         * failed; an empty or failed hero result leaves the carousel as it was.
         */
        if (isCurrent(generation)) {
            heroOutcome.value
                ?.takeIf { it.isNotEmpty() }
                ?.let { applyExpandedHeroes(it, resumeItems) }
            _state.update {
                derive(
                    it.copy(
                        heroLoading = false,
                        heroError = heroOutcome.error,
                        hasLoadedInitialContent = true
                    )
                )
            }
        }
        /**
         * Waits for both children; an exception from either is thrown again here.
         */
        structural.await()
        recent.await()
    }

    /**
     * Loads folders with retries, publishes them, fills their sections, then marks the structural
     * phase Loaded; a folder failure marks it Failed, which derive shows as StructuralError.
     */
    internal suspend fun loadStructuralContent(generation: Long) {
        val folderOutcome = runWithRetries("folders", config.standardTimeoutMs, config.standardRetries) {
            FolderFetch(providers.folders)()
        }
        if (!isCurrent(generation)) return
        if (applySessionFailure(folderOutcome, generation)) return
        val loadedFolders = folderOutcome.value
        // value is null after a failed or timed-out request, so the failure branch clears folders
        // and records the error.
        if (loadedFolders == null) {
            _state.update {
                derive(
                    it.copy(
                        structuralPhase = HomeStructuralPhase.Failed,
                        folders = emptyList(),
                        foldersLoading = false,
                        foldersError = folderOutcome.error
                    )
                )
            }
            return
        }
        // Folders are shown at once, while the phase stays Loading and foldersLoading stays true
        // until the sections finish.
        _state.update {
            derive(
                it.copy(
                    structuralPhase = HomeStructuralPhase.Loading,
                    folders = loadedFolders,
                    foldersError = null
                )
            )
        }
        // With an empty folder list no section is loaded and the phase moves straight to Loaded.
        if (loadedFolders.isNotEmpty()) loadInitialSections(loadedFolders, generation)
        if (!isCurrent(generation)) return
        _state.update {
            derive(
                it.copy(
                    structuralPhase = HomeStructuralPhase.Loaded,
                    foldersLoading = false
                )
            )
        }
    }

    /**
     * Permits are config.initialLibraryConcurrency clamped to between 1 and the folder count: a
     * limit of 4 with 2 folders gives 2, a limit of 0 gives 1.
     */
    private suspend fun loadInitialSections(folders: List<HomeFolder>, generation: Long) = coroutineScope {
        val provider = providers.library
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
        // One coroutine per folder, all sharing the gate; coroutineScope waits for every child,
        // and a failing child cancels its siblings.
        folders.map { folder ->
            launch {
                InitialSectionLoader(gate, this@HomeFlowCoordinator, generation, folder, provider, preferredIndices).run()
            }
        }.forEach { it.join() }
    }

    /**
     * Single attempt, no retries; a failure publishes an empty list, a total of 0 and the error.
     */
    internal suspend fun loadRecentlyAdded(generation: Long) {
        val library = providers.library
        val outcome = runRequest("recentlyAdded", config.standardTimeoutMs) {
            RecentlyAddedFetch(library, this)()
        }
        if (!isCurrent(generation)) return
        if (applySessionFailure(outcome, generation)) return
        val page = outcome.value
        // Compare-and-set loop: if another writer changed the state between the read and the
        // write, it retries on the fresh state so that change is not lost.
        while (true) {
            val current = _state.value
            // Duplicate ids in the page are dropped, keeping the first occurrence.
            val items = page?.items.orEmpty()
                .distinctBy(HomeContentItem::id)
            val updated = derive(
                current.copy(
                    recentlyAddedItems = items,
                    recentlyAddedTotalCount = page?.totalCount ?: 0,
                    recentlyAddedLoading = false,
                    recentlyAddedError = outcome.error,
                ),
            )
            if (_state.compareAndSet(current, updated)) return
        }
    }

    /**
     * Runs only after the initial load, and only for parts still missing; Recently Added counts as
     * missing only when it has no items and a total of 0.
     */
    suspend fun refreshMissingContentAfterWake() {
        // A call made while a refresh is running returns immediately.
        if (wakeRefreshActive) return
        val snapshot = _state.value
        if (!snapshot.hasLoadedInitialContent) return
        val needsFolders = snapshot.folders.isEmpty()
        val needsRecentlyAdded =
            snapshot.recentlyAddedItems.isEmpty() &&
                snapshot.recentlyAddedTotalCount == 0
        if (!needsFolders && !needsRecentlyAdded) return
        wakeRefreshActive = true
        try {
            doRefreshMissingContent(needsFolders, needsRecentlyAdded)
        } finally {
            // The finally block clears the flag even on failure or cancellation, so later wakes
            // can refresh again.
            wakeRefreshActive = false
        }
    }

    private suspend fun doRefreshMissingContent(needsFolders: Boolean, needsRecentlyAdded: Boolean) {
        supervisorScope {
            val generation = providerGeneration
            if (!isCurrent(generation)) return@supervisorScope
            // Only the parts being refreshed are marked as loading.
            if (needsFolders) _state.update {
                derive(it.copy(foldersLoading = true))
            }
            if (needsRecentlyAdded) {
                _state.update {
                    derive(
                        it.copy(
                            recentlyAddedLoading = true,
                        ),
                    )
                }
            }
            // takeIf turns false into null, so no coroutine is started for a part that is not
            // needed.
            val folders = needsFolders.takeIf { it }
                ?.let { async { refreshStructuralContent(this@HomeFlowCoordinator, generation) } }
            val recentlyAdded = needsRecentlyAdded.takeIf { it }
                ?.let { async { refreshRecentlyAdded(this@HomeFlowCoordinator, generation) } }
            folders?.await()
            recentlyAdded?.await()
        }
    }

    /**
     * Negative indices are ignored. The target is throughIndex plus prefetchAhead and never goes
     * down; with a prefetchAhead of 20, throughIndex 10 gives 30.
     */
    suspend fun ensureResumeItemsLoaded(throughIndex: Int) {
        if (throughIndex < 0) return
        val generation = providerGeneration
        pagingMutex.withLock {
            resumeLoadTarget = maxOf(resumeLoadTarget, throughIndex + config.prefetchAhead)
        }
        catchUpResume(generation)
    }

    // Fetches further resume items while the list is behind its target; once the load
    // flag is released it checks again, in case the target moved in the meantime.
    private suspend fun catchUpResume(generation: Long) {
        // Only the caller that sets the flag runs the loop; other callers return, because the
        // running loop re-reads the target on each pass.
        val shouldStart = pagingMutex.withLock {
            if (resumeLoadActive) false else {
                resumeLoadActive = true
                true
            }
        }
        if (!shouldStart) return
        var stalled = false
        try {
            while (isCurrent(generation) && !stalled) {
                val current = _state.value
                // The target is capped by the server total: a target of 30 with a total of 25
                // gives 25.
                val target = pagingMutex.withLock { minOf(current.resumeTotalCount, resumeLoadTarget) }
                if (current.resumeItems.size >= target || current.resumeItems.size >= current.resumeTotalCount) break
                val provider = providers.resume
                val outcome = runRequest("resume.more", config.standardTimeoutMs) {
                    catchUpResumeOutcome(provider, current, this)
                }
                // A stale generation, an expired session, a failed request or an empty page ends
                // the loop through return, which also skips the follow-up check below; the finally
                // block still releases the flag.
                if (!isCurrent(generation)) return
                if (applySessionFailure(outcome, generation)) return
                val page = outcome.value ?: return
                if (page.items.isEmpty()) return
                var appendedAny = false
                // Deduplicates against the latest state rather than the snapshot, since other
                // writers such as refreshPlaybackRecords may replace resume items while the
                // request runs; the total is updated only when something was appended.
                _state.update { latest ->
                    val existingIds = latest.resumeItems.mapTo(mutableSetOf()) { it.id }
                    val appended = page.items.filter { existingIds.add(it.id) }
                    if (appended.isEmpty()) latest else {
                        appendedAny = true
                        latest.copy(
                            resumeItems = latest.resumeItems + appended,
                            resumeTotalCount = page.totalCount,
                        )
                    }
                }
                // The page brought nothing new: stop here and skip the follow-up check.
                if (!appendedAny) stalled = true
            }
        } finally {
            // Released under the mutex even when the loop throws.
            pagingMutex.withLock { resumeLoadActive = false }
        }
        // Catches a target raised after the loop's last check but before the flag was released,
        // when that caller found the flag still set and returned.
        if (!stalled && isCurrent(generation) && resumeStillBehind()) {
            catchUpResume(generation)
        }
    }

    /**
     * True while fewer items are loaded than the target capped by the total count.
     */
    private fun resumeStillBehind(): Boolean {
        val state = _state.value
        val effectiveTarget = minOf(state.resumeTotalCount, resumeLoadTarget)
        return state.resumeItems.size < effectiveTarget
    }

    // Raises the folder's load target to prefetchAhead items past throughIndex (never lowering it),
    // then catches the library up for the generation seen on entry.
    suspend fun ensureLibraryItemsLoaded(folderId: String, throughIndex: Int) {
        if (throughIndex < 0) return
        val generation = providerGeneration
        pagingMutex.withLock {
            // With a prefetchAhead of 60, throughIndex 50 gives a target of 110, but an
            // existing target of 150 stays 150.
            val target = maxOf(libraryLoadTargets[folderId] ?: 0, throughIndex + config.prefetchAhead)
            libraryLoadTargets[folderId] = target
        }
        catchUpLibrary(folderId, generation)
    }

    /**
     * Fetches further pages of a library section until it holds its load target (capped by the
     * server's total count), then starts again if the section is still behind.
     */
    private suspend fun catchUpLibrary(folderId: String, generation: Long) {
        // add returns false when a loop for this folder is already running; loops for different
        // folders page in parallel.
        val started = pagingMutex.withLock { activeLibraryLoads.add(folderId) }
        if (!started) return

        // Set when a page brought no new items, so loading stops instead of repeating
        var exhausted = false
        try {
            while (isCurrent(generation) && !exhausted) {
                // Without a section for the folder there is nothing to append to, so the call
                // ends.
                val section = _state.value.librarySections.firstOrNull { it.folderId == folderId } ?: return
                val target = pagingMutex.withLock {
                    // A folder with no recorded target gets 0, so the loop stops at once.
                    minOf(section.totalCount, libraryLoadTargets[folderId] ?: 0)
                }
                if (section.items.size >= target || section.items.size >= section.totalCount) break

                val provider = providers.library
                val outcome = runRequest("library[$folderId].more", config.standardTimeoutMs) {
                    catchUpLibraryOutcome(provider, folderId, section, this)
                }
                if (!isCurrent(generation)) return
                if (applySessionFailure(outcome, generation)) return
                val page = outcome.value ?: return
                if (page.items.isEmpty()) return

                var appended = false
                _state.update { current ->
                    val index = current.librarySections.indexOfFirst { it.folderId == folderId }
                    // If the section disappeared meanwhile the state is left as it is, and
                    // appended stays false, which ends the loop.
                    if (index < 0) return@update current
                    val target = current.librarySections[index]
                    // Skip items already shown, and duplicates within the page
                    val knownIds = target.items.mapTo(LinkedHashSet()) { it.id }
                    val fresh = page.items.filter { knownIds.add(it.id) }
                    if (fresh.isEmpty()) return@update current
                    // Only this folder's section is replaced, in a copy of the section list.
                    val sections = current.librarySections.toMutableList()
                    sections[index] = target.copy(
                        items = target.items + fresh,
                        totalCount = page.totalCount,
                    )
                    appended = true
                    current.copy(librarySections = sections)
                }
                if (!appended) exhausted = true
            }
        } finally {
            pagingMutex.withLock { activeLibraryLoads.remove(folderId) }
        }

        // Starts again only when the last page added something, the generation is still current
        // and the section is still short of its target.
        if (exhausted || !isCurrent(generation) || !libraryStillBehind(folderId)) return
        catchUpLibrary(folderId, generation)
    }

    /**
     * False when the section no longer exists.
     */
    private fun libraryStillBehind(folderId: String): Boolean {
        val section = _state.value.librarySections.find { it.folderId == folderId } ?: return false
        return section.items.size < minOf(section.totalCount, libraryLoadTargets[folderId] ?: 0)
    }

    /**
     * Same target rule as the other lists: throughIndex plus prefetchAhead, and never lowered.
     */
    suspend fun ensureRecentlyAddedLoaded(throughIndex: Int) {
        if (throughIndex < 0) {
            return
        }
        val generation = providerGeneration
        pagingMutex.withLock {
            recentlyAddedLoadTarget = maxOf(recentlyAddedLoadTarget, throughIndex + config.prefetchAhead)
        }
        catchUpRecentlyAdded(generation)
    }

    // Pages Recently Added until the target is reached; runs again if the target grew meanwhile.
    private suspend fun catchUpRecentlyAdded(generation: Long) {
        var recentlyAddedStopped = false
        // One Recently Added loop at a time; later callers return and rely on the running loop to
        // re-read the target.
        val shouldStart = pagingMutex.withLock {
            if (recentlyAddedLoadActive) {
                false
            } else {
                recentlyAddedLoadActive = true
                true
            }
        }
        if (!shouldStart) return

        try {
            while (isCurrent(generation) && !recentlyAddedStopped) {
                val snapshot = _state.value
                // Capped by the total, so a target beyond the server's count is never chased.
                val target = pagingMutex.withLock {
                    minOf(snapshot.recentlyAddedTotalCount, recentlyAddedLoadTarget)
                }
                if (snapshot.recentlyAddedItems.size >= target ||
                    snapshot.recentlyAddedItems.size >= snapshot.recentlyAddedTotalCount
                ) {
                    break
                }

                val provider = providers.library
                val outcome = runRequest(
                    "recentlyAdded.more",
                    timeoutMs = config.standardTimeoutMs,
                    block = {
                        catchUpRecentlyAddedOutcome(provider, snapshot, this)
                    },
                )
                // Stale generation, session expiry, failure or an empty page end paging without
                // the follow-up check.
                if (!isCurrent(generation)) return
                if (applySessionFailure(outcome, generation)) return
                val page = outcome.value ?: return
                if (page.items.isEmpty()) return
                var added = false
                // Appends only ids not already shown; the total is updated only when something new
                // arrived.
                _state.update { current ->
                    val seen = current.recentlyAddedItems.mapTo(mutableSetOf()) { it.id }
                    val uniqueItems = page.items.filter { seen.add(it.id) }
                    if (uniqueItems.isEmpty()) {
                        current
                    } else {
                        added = true
                        current.copy(
                            recentlyAddedItems = current.recentlyAddedItems + uniqueItems,
                            recentlyAddedTotalCount = page.totalCount,
                        )
                    }
                }
                if (!added) recentlyAddedStopped = true
            }
        } finally {
            pagingMutex.withLock {
                recentlyAddedLoadActive = false
            }
        }
        // A page with no new items stops here, so the same page is not requested again and again.
        if (recentlyAddedStopped) return

        if (isCurrent(generation) && recentlyAddedStillBehind()) {
            catchUpRecentlyAdded(generation)
        }
    }

    /**
     * Compares the loaded count with the target capped by the total count.
     */
    private fun recentlyAddedStillBehind(): Boolean {
        val current = _state.value
        return current.recentlyAddedItems.size <
            minOf(current.recentlyAddedTotalCount, recentlyAddedLoadTarget)
    }

    /**
     * Loads the resume page, then the hero list built from it, and publishes the merged state.
     * Results are dropped if the providers changed while a request was running.
     */
    suspend fun refreshPlaybackRecords() {
        val generation = providerGeneration
        val resumeProvider = providers.resume
        // Single attempt; resume failure keeps the current items and only records the error.
        val resumeOutcome = runRequest(
            "resume",
            timeoutMs = config.standardTimeoutMs,
        ) {
            ResumeFetch(resumeProvider, this).invoke()
        }
        if (!isCurrent(generation)) return
        if (applySessionFailure(resumeOutcome, generation)) return

        val resumePage = resumeOutcome.value
        if (resumePage == null) {
            _state.update {
                derive(
                    it.copy(
                        resumeError = resumeOutcome.error,
                    ),
                )
            }
            return
        }

        val heroProvider = providers.hero
        // The hero request is built from the fresh resume page and retried like the initial hero
        // load.
        val heroOutcome = runWithRetries(
            "hero",
            timeoutMs = config.heroTimeoutMs,
            retries = config.heroRetries,
        ) {
            fetchHeroOutcome(heroProvider, resumePage)
        }
        if (!isCurrent(generation)) return
        if (applySessionFailure(heroOutcome, generation)) return

        // On success the carousel becomes the single returned hero, or empty when that value is
        // null; on failure the existing carousel is kept but enriched again from the new resume
        // items.
        _state.update { current ->
            val heroCarousel = if (heroOutcome.error == null) {
                listOfNotNull(heroOutcome.value).map { enrichHero(it, resumePage.items) }
            } else {
                current.heroCarousel.map { enrichHero(it, resumePage.items) }
            }
            // Keep the currently selected hero selected if it is still in the carousel.
            val selectedId = current.hero?.id
            // Falls back to index 0 when there was no hero or its id is missing from the new
            // carousel.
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
                    resumeError = null,
                ),
            )
        }
    }

    suspend fun toggleHeroFavorite() {
        // The hero is read once here; a carousel change during the write does not change which
        // item is toggled.
        val item = _state.value.hero ?: return
        val startGeneration = providerGeneration

        // Only one favorite write per item at a time.
        var claimed = false
        // The in-flight set is published as a copy, so state never shares the mutable set.
        favoriteMutex.withLock {
            if (favoriteInFlight.add(item.id)) {
                claimed = true
                _state.update {
                    it.copy(favoriteInFlightItemIds = favoriteInFlight.toSet())
                }
            }
        }
        // A second toggle for the same item while its write runs is ignored.
        if (!claimed) return

        // Optimistic update, rolled back if the write fails.
        val previousFavorite = item.userData.favorite
        val optimisticFavorite = !previousFavorite
        // Every carousel entry with this id is flipped at once, before the write.
        patchHeroFavorite(item.id, optimisticFavorite)
        _state.update { it.copy(fieldError = null) }
        val writer = providers.favoriteWriter
        try {
            writer.setFavorite(item.id, optimisticFavorite)
            // After a provider swap the result is not applied; the finally block still frees the
            // id.
            if (!isCurrent(startGeneration)) return
            _state.update { it.copy(fieldError = null) }
        } catch (error: Throwable) {
            // Cancellation is thrown again without rolling back, so the optimistic value stays.
            if (error is CancellationException) throw error
            if (!isCurrent(startGeneration)) return
            patchHeroFavorite(item.id, previousFavorite)
            // An expired session is reported as sessionFailure instead of fieldError.
            if (error is HomeSessionExpiredException) {
                _state.update { it.copy(sessionFailure = HomeSessionFailure(error.safeMessage("session expired"))) }
                return
            }
            _state.update { it.copy(fieldError = error.safeMessage("favorite failed")) }
        } finally {
            favoriteMutex.withLock {
                favoriteInFlight.remove(item.id)
                // The in-flight set is published only for the current generation, since a provider
                // swap has already reset the state.
                if (isCurrent(startGeneration)) {
                    _state.update { it.copy(favoriteInFlightItemIds = favoriteInFlight.toSet()) }
                }
            }
        }
    }

    /**
     * Wraps around: with 3 heroes, index 2 moves to 0; a carousel of zero or one hero is left
     * unchanged.
     */
    fun advanceHero() = _state.update { s ->
        if (s.heroCarousel.size <= 1) s else s.copy(heroIndex = (s.heroIndex + 1) % s.heroCarousel.size)
    }

    /**
     * Adds the size before the modulo so the index never goes negative: with 3 heroes, index 0
     * moves to 2.
     */
    fun previousHero() = _state.update { state ->
        if (state.heroCarousel.size <= 1) state else state.copy(
            heroIndex = (state.heroIndex - 1 + state.heroCarousel.size) % state.heroCarousel.size,
        )
    }

    fun rememberFocus(target: HomeFocusTarget?) {
        if (target == null) return
        // When the target cannot be resolved yet, for example no hero or no section for its
        // folder, the raw target is stored.
        rememberedFocus = resolveFocusTarget(target) ?: target
    }

    fun navigate(destination: HomePrimaryDestination) {
        val request = when (destination) {
            HomePrimaryDestination.Home -> {
                // Going Home also resets the remembered focus to the Home nav item.
                rememberedFocus = HomeFocusTarget.NavHome
                HomeRouteRequest.HomeScrollTop
            }
            HomePrimaryDestination.Search -> HomeRouteRequest.Search
            HomePrimaryDestination.Mine -> HomeRouteRequest.Mine
        }
        // routeRequest holds only one request; a newer one overwrites an unconsumed older one.
        emitRoute(request)
    }

    /**
     * Sets the menu flag and a route request in one update.
     */
    fun openAccountMenu() = _state.update {
        it.copy(accountMenuOpen = true, routeRequest = HomeRouteRequest.AccountMenu)
    }

    /**
     * Only the flag is cleared; any pending route request stays until consumeRoute.
     */
    fun closeAccountMenu() = _state.update { it.copy(accountMenuOpen = false) }

    fun playHero(fromResume: Boolean) {
        val hero = _state.value.hero ?: return
        emitRoute(
            HomeRouteRequest.Player(
                itemId = hero.id,
                resumePositionMs = if (fromResume) hero.effectiveResumePositionMs else 0L,
                title = hero.playerTitle,
                detailIdentity = hero.detailIdentity,
                officialRating = hero.officialRating,
            ),
        )
    }

    fun openHeroDetail() {
        val hero = _state.value.hero ?: return
        // Nothing is emitted when the hero has no identity or its relevant id is blank.
        val request = hero.detailIdentity?.let(::homeContextRoute) ?: return
        emitRoute(request)
    }

    fun selectResume(id: String) {
        val item = _state.value.resumeItems.firstOrNull { it.id == id } ?: return
        // Resume items without a detail identity do nothing when selected.
        val identity = item.detailIdentity ?: return
        emitRoute(
            HomeRouteRequest.Player(
                itemId = item.id,
                resumePositionMs = item.resumePositionMs,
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
                folderId = folder.id,
                folderTitle = folder.title,
                containsCollections = folder.containsCollections,
            ),
        )
    }

    fun selectLibraryItem(id: String) {
        // Sections are searched in order, so an item present in several sections resolves to the
        // first one.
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

    fun consumeRoute() = _state.update { it.copy(routeRequest = null) }

    fun clearFieldError() = _state.update { it.copy(fieldError = null) }

    private fun selectContentItem(item: HomeContentItem) {
        when (item.kind) {
            HomeContentKind.Movie -> emitRoute(HomeRouteRequest.MovieDetail(item.id))
            HomeContentKind.Series -> emitRoute(HomeRouteRequest.SeriesDetail(item.id))
            // Episodes open their series; nothing is emitted when the series id is null or blank.
            HomeContentKind.Episode -> item.seriesId
                ?.takeIf { it.isNotBlank() }
                ?.let { emitRoute(HomeRouteRequest.SeriesDetail(it)) }
            // A collection opens as a library listing its items, keyed by the collection's own id.
            HomeContentKind.Collection -> emitRoute(
                HomeRouteRequest.Library(
                    folderId = item.id,
                    folderTitle = item.title,
                    containsCollections = false,
                    listsCollectionItems = true,
                ),
            )
        }
    }

    /**
     * Movies use their item id, while episodes and series both open the series; blank or missing
     * ids give null.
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

    /**
     * A failed request clears resume items, sets the total to 0 and records the error.
     */
    private fun applyResumeOutcome(outcome: Outcome<HomeContentResumePage>) {
        val page = outcome.value
        _state.update { previous ->
            derive(
                previous.copy(
                    resumeItems = page?.items.orEmpty(),
                    resumeTotalCount = page?.totalCount ?: 0,
                    resumeLoading = false,
                    resumeError = outcome.error,
                ),
            )
        }
    }

    /**
     * Enriches the hero from resume items, then appends it unless a hero with the same dedupe key
     * is already shown; a duplicate leaves the state untouched, heroLoading included.
     */
    internal fun appendHero(hero: HomeHero, resumeItems: List<HomeResumeItem>) {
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
        // Deduplication keeps the first hero for each key, so several episodes of one series
        // reduce to the earliest.
        val updated = heroes
            .map { enrichHero(it, resumeItems) }
            .distinctBy { heroDedupeKey(it) }
            .map { hero ->
                previousFavorites[hero.id]?.let { favorite ->
                    hero.copy(userData = hero.userData.copy(favorite = favorite))
                } ?: hero
            }
        if (updated.isEmpty()) return
        // When carousel and index are unchanged the same state is returned, so update writes
        // nothing new; this path does not call derive.
        _state.update { state ->
            val nextIndex = HomeHeroCopy.preservedIndex(
                currentHeroId = state.hero?.id,
                currentIndex = state.heroIndex,
                nextHeroes = updated,
            )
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

    /**
     * Touches only the carousel and does not call derive.
     */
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
        // The first resume item matching by id or by identitiesReferToSameContent is used.
        val resume = resumeItems.firstOrNull { item ->
            item.id == hero.id || identitiesReferToSameContent(hero.detailIdentity, item.detailIdentity)
        } ?: return hero
        // A resume entry with no positive position and no finite positive progress adds nothing.
        if (resume.resumePositionMs <= 0L && (!resume.progress.isFinite() || resume.progress <= 0.0)) {
            return hero
        }
        // Each field is taken on its own: resume progress 0.4 with position 0 sets progress to 0.4
        // and keeps the hero's position. NaN or infinite progress is ignored.
        return hero.copy(
            progress = resume.progress.takeIf { it.isFinite() && it > 0.0 } ?: hero.progress,
            resumePositionMs = resume.resumePositionMs.takeIf { it > 0L } ?: hero.resumePositionMs,
        )
    }

    /**
     * Two episodes match by episode id; any pairing of series and episode matches by series id;
     * movies match only movies, by item id; a missing identity never matches.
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
     * Episodes are keyed by series, so episodes of one series count as the same hero; the episode
     * id is used when there is no series id. The item and series prefixes keep a movie and a
     * series with the same id apart.
     */
    private fun heroDedupeKey(hero: HomeHero): String = when (val identity = hero.detailIdentity) {
        is HomeDetailIdentity.Series -> "series:${identity.seriesId}"
        is HomeDetailIdentity.Episode -> "series:${identity.seriesId ?: identity.episodeId}"
        is HomeDetailIdentity.Movie -> "item:${identity.itemId}"
    }

    /**
     * Overwrites any request not yet consumed.
     */
    private fun emitRoute(route: HomeRouteRequest) = _state.update { it.copy(routeRequest = route) }

    /**
     * Cases are checked in order: before the first load completes, loading hero or resume means
     * Loading even if folders failed; otherwise Failed means StructuralError whatever content
     * exists. After that, any error gives PartialError even when content exists, content without
     * errors gives Loaded, no content after a load gives Empty, and Idle otherwise.
     */
    internal fun derive(state: HomeUiState): HomeUiState {
        return when {
            (state.heroLoading || state.resumeLoading) && !state.hasLoadedInitialContent -> {
                state.copy(visualState = HomeVisualState.Loading)
            }
            state.structuralPhase == HomeStructuralPhase.Failed -> {
                state.copy(visualState = HomeVisualState.StructuralError)
            }
            else -> {
                val hasError = listOf(
                    state.heroError,
                    state.resumeError,
                    state.foldersError,
                    state.recentlyAddedError
                ).any { it != null } || state.sectionErrors.isNotEmpty()
                val hasContent = state.heroCarousel.isNotEmpty() ||
                    state.resumeItems.isNotEmpty() ||
                    state.folders.isNotEmpty() ||
                    state.librarySections.isNotEmpty() ||
                    state.recentlyAddedItems.isNotEmpty()
                val visual = when {
                    hasError -> HomeVisualState.PartialError
                    hasContent -> HomeVisualState.Loaded
                    state.hasLoadedInitialContent -> HomeVisualState.Empty
                    else -> HomeVisualState.Idle
                }
                state.copy(visualState = visual)
            }
        }
    }

    /**
     * Adapts a stored target to the current content, or returns null when its element cannot exist
     * right now.
     */
    private fun resolveFocusTarget(target: HomeFocusTarget): HomeFocusTarget? {
        val current = _state.value
        return when (target) {
            HomeFocusTarget.NavHome,
            HomeFocusTarget.NavSearch,
            HomeFocusTarget.NavMine,
            HomeFocusTarget.Avatar -> target
            is HomeFocusTarget.HeroAction -> {
                val hero = current.hero ?: return null
                // Restart needs a playback record; without one the focus moves to Continue.
                if (target.action == HomeFocusTarget.HeroAction.Action.Restart && !hero.hasPlaybackRecord) {
                    HomeFocusTarget.HeroAction(HomeFocusTarget.HeroAction.Action.Continue)
                } else {
                    target
                }
            }

            is HomeFocusTarget.ResumeCard -> {
                // Counts use the larger of the total and the loaded size, so focus may rest on an
                // index not loaded yet: ResumeCard(40) with a total of 30 becomes ResumeCard(29).
                val count = maxOf(current.resumeTotalCount, current.resumeItems.size)
                normalizedIndex(target.index, count) { HomeFocusTarget.ResumeCard(it) }
            }

            is HomeFocusTarget.FolderCard -> {
                normalizedIndex(target.index, current.folders.size) { HomeFocusTarget.FolderCard(it) }
            }

            is HomeFocusTarget.RecentlyAddedCard -> {
                val count = maxOf(current.recentlyAddedTotalCount, current.recentlyAddedItems.size)
                normalizedIndex(target.index, count) { HomeFocusTarget.RecentlyAddedCard(it) }
            }

            is HomeFocusTarget.LibraryCard -> {
                // A library card for a folder with no section gives null.
                val section = current.librarySections.firstOrNull { it.folderId == target.folderId }
                    ?: return null
                val count = maxOf(section.totalCount, section.items.size)
                normalizedIndex(target.index, count) { HomeFocusTarget.LibraryCard(section.folderId, it) }
            }
        }
    }

    // Clamps the index to the last available item; no target when the index is negative or nothing is there.
    private fun normalizedIndex(
        index: Int,
        count: Int,
        make: (Int) -> HomeFocusTarget?
    ): HomeFocusTarget? {
        return if (index < 0 || count <= 0) null else make(index.coerceAtMost(count - 1))
    }

    // region Internal helpers

    internal fun isCurrent(generation: Long): Boolean = generation == providerGeneration

    /**
     * Makes max(retries, 0) + 1 attempts and returns the first success. Session expiry is returned
     * at once without retrying. Between attempts it waits config.retryDelayMs for the next attempt
     * number, clamped to at least 0; with retries 2, the waits use retryDelayMs(1) and
     * retryDelayMs(2), and there is no wait after the last attempt.
     */
    internal suspend fun <T> runWithRetries(
        label: String,
        timeoutMs: Long,
        retries: Int,
        block: suspend () -> T
    ): Outcome<T> {
        var last = Outcome<T>(value = null, error = "provider failed: $label", sessionExpired = false)
        repeat(maxOf(retries, 0) + 1) { attempt ->
            last = runRequest(label, timeoutMs, block)
            if (last.error == null) return last
            if (last.sessionExpired) return last
            if (attempt < retries) delay(maxOf(config.retryDelayMs(attempt + 1), 0L))
        }
        return last
    }

    /**
     * Runs one attempt within a timeout of at least 1 ms and folds its result into an Outcome.
     */
    private suspend fun <T> runRequest(
        label: String,
        timeoutMs: Long,
        block: suspend () -> T
    ): Outcome<T> {
        return try {
            val value = withTimeout(maxOf(timeoutMs, 1L)) { block() }
            Outcome(value = value, error = null, sessionExpired = false)
        } catch (_: TimeoutCancellationException) {
            Outcome(value = null, error = "timeout: $label", sessionExpired = false)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Outcome(
                value = null,
                error = t.safeMessage(fallback = "provider failed: $label"),
                sessionExpired = t is HomeSessionExpiredException
            )
        }
    }

    /**
     * Returns true, and records the session failure, only for an expired session in the current
     * generation; a stale expiry returns false, so callers rely on their own isCurrent checks.
     */
    internal fun applySessionFailure(outcome: Outcome<*>, generation: Long): Boolean {
        if (outcome.sessionExpired && isCurrent(generation)) {
            _state.update {
                it.copy(
                    sessionFailure = HomeSessionFailure(outcome.error ?: "session expired")
                )
            }
            return true
        }
        return false
    }

    private fun Throwable.safeMessage(fallback: String): String {
        // Uses the message when it is not blank, then the class's simple name; fallback is used
        // only when there is no simple name, as for anonymous classes.
        return this.message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: fallback
    }

    /**
     * After a failure value is null and error is set; after success error is null, though value
     * can still be null when the block returned null.
     */
    internal data class Outcome<T>(
        val value: T?,
        val error: String?,
        val sessionExpired: Boolean
    )

    // endregion
}
