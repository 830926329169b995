package com.quanebex.visink.core.home

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout

// Coordinates the home screen: derives its visual state from the loaded data, resolves
// focus targets against the current content, retries provider requests and handles
// session failures.
class HomeFlowCoordinator(
    private val tvSectionsProvider: HomeTvSectionsProvider?,
    private val tvHeroCarouselProvider: HomeTvHeroCarouselProvider?,
    private val tvFoldersProvider: HomeTvFoldersProvider?,
    private val tvRecentlyAddedProvider: HomeTvRecentlyAddedProvider?,
    private val mobileSectionsProvider: HomeMobileSectionsProvider?,
    private val mobileFoldersProvider: HomeMobileFoldersProvider?,
    private val mobileRecentlyAddedProvider: HomeMobileRecentlyAddedProvider?,
    private val heroProvider: HomeHeroProvider?,
    private val continueProvider: HomeContinueProvider?,
    private val heroPlaybackMemoryStore: HomeHeroPlaybackMemoryStore? = null,
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    initialConfig: HomeFlowConfig,
    initialState: HomeUiState
) {
    private data class InitialLoadStart(
        val completion: CompletableDeferred<Unit>,
        val owner: Boolean
    )

    private data class ActiveInitialLoad(
        val generation: Long,
        val completion: CompletableDeferred<Unit>
    )

    private var providerGeneration = 0L
    internal val config: HomeFlowConfig = initialConfig

    internal val _state: MutableStateFlow<HomeUiState> = MutableStateFlow(initialState)

    internal fun derive(state: HomeUiState): HomeUiState {
        // The branch order sets precedence: first-load spinner, then structural failure, then any
        // partial error. An error outranks content, so data with one failed section still shows
        // PartialError.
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
                    // Empty only applies once initial content has loaded; before that, having no
                    // content means Idle.
                    state.hasLoadedInitialContent -> HomeVisualState.Empty
                    else -> HomeVisualState.Idle
                }
                state.copy(visualState = visual)
            }
        }
    }

    private fun resolveFocusTarget(target: HomeFocusTarget): HomeFocusTarget? {
        val current = _state.value
        return when (target) {
            HomeFocusTarget.NavHome,
            HomeFocusTarget.NavSearch,
            HomeFocusTarget.NavMine,
            HomeFocusTarget.Avatar -> target
            is HomeFocusTarget.HeroAction -> {
                val hero = current.hero ?: return null
                // Restart needs a playback record, so without one the focus falls back to Continue
                // on the same hero.
                if (target.action == HomeFocusTarget.HeroAction.Action.Restart && !hero.hasPlaybackRecord) {
                    HomeFocusTarget.HeroAction(HomeFocusTarget.HeroAction.Action.Continue)
                } else {
                    target
                }
            }

            is HomeFocusTarget.ResumeCard -> {
                // Using the larger of the total and the loaded size keeps focus on items not yet
                // loaded. With a total of 40, 20 items loaded and index 30, the target stays at
                // 30.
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
        // With count = 5, index 9 becomes 4.
        return if (index < 0 || count <= 0) null else make(index.coerceAtMost(count - 1))
    }

    // region Internal helpers

    internal fun isCurrent(generation: Long): Boolean = generation == providerGeneration

    internal suspend fun <T> runWithRetries(
        label: String,
        timeoutMs: Long,
        retries: Int,
        block: suspend () -> T
    ): Outcome<T> {
        var last = Outcome<T>(value = null, error = "provider failed: $label", sessionExpired = false)
        // A negative retry count still gives exactly one attempt. For example, retries = 2 gives
        // three attempts, waiting retryDelayMs(1) and then retryDelayMs(2) between them, with no
        // wait after the last one.
        repeat(maxOf(retries, 0) + 1) { attempt ->
            last = runRequest(label, timeoutMs, block)
            if (last.error == null) return last
            // An expired session will not recover on retry, so it is returned at once.
            if (last.sessionExpired) return last
            if (attempt < retries) delay(maxOf(config.retryDelayMs(attempt + 1), 0L))
        }
        return last
    }

    private suspend fun <T> runRequest(
        label: String,
        timeoutMs: Long,
        block: suspend () -> T
    ): Outcome<T> {
        // TimeoutCancellationException is a subclass of CancellationException, so its catch must
        // come first. Otherwise a timeout would be rethrown instead of becoming an error outcome.
        return try {
            // The timeout is at least 1 ms. A zero or negative timeout would make withTimeout fail
            // before the block even starts.
            val value = withTimeout(maxOf(timeoutMs, 1L)) { block() }
            Outcome(value = value, error = null, sessionExpired = false)
        } catch (_: TimeoutCancellationException) {
            Outcome(value = null, error = "timeout: $label", sessionExpired = false)
        } catch (e: CancellationException) {
            // Any other cancellation comes from the caller and must propagate. Turning it into an
            // error outcome would keep a cancelled coroutine running and retrying.
            throw e
        } catch (t: Throwable) {
            Outcome(
                value = null,
                error = t.safeMessage(fallback = "provider failed: $label"),
                sessionExpired = t is HomeSessionExpiredException
            )
        }
    }

    internal fun applySessionFailure(outcome: Outcome<*>, generation: Long): Boolean {
        // Outcomes from an older provider generation are ignored so a stale request cannot raise a
        // session failure over newer state.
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
        // A blank message falls back to the class name, and then to the label-based text.
        return this.message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: fallback
    }

    internal data class Outcome<T>(
        val value: T?,
        val error: String?,
        val sessionExpired: Boolean
    )

    // endregion
}
