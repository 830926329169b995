package com.quanebex.visink.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.MainContentGateway
import com.quanebex.visink.core.home.HomeFlowCoordinator
import com.quanebex.visink.core.library.LibraryBrowseSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads a person's items page by page, keeping the paging position in currentLibraryCursor.
 */
internal class MainViewModel(private val application: Application) : AndroidViewModel(application) {
    private val mainContentGateway = MainContentGateway()
    private var currentLibraryCursor: BrowseCursor? = null

    fun openPerson(card: ContentCard, overrideSettings: LibraryBrowseSettings? = null, reset: Boolean = true, cursor: BrowseCursor.Person) {
        viewModelScope.launch {
            // Browse settings are stored per person under this key.
            val browseKey = "__person__${card.id}"
            // An explicit override is saved and wins; otherwise a reset reloads the stored
            // settings, and paging on reuses the cursor's settings.
            val settings = when {
                overrideSettings != null -> {
                    libraryBrowsePreferences.save(browseKey, overrideSettings)
                    overrideSettings
                }

                reset -> {
                    libraryBrowsePreferences.load(browseKey)
                }

                else -> {
                    cursor.settings
                }
            }
            // Recorded before the fetch, so the chosen settings stick even if loading fails.
            currentLibraryCursor = cursor.copy(settings = settings)
            // A reset clears the list; paging on keeps the shown cards while the next page loads.
            _uiState.update {
                it.copy(
                    screen = MainUiState.Screen.Content,
                    loading = true,
                    contentPage = ContentPage(
                        mode = ContentPage.Mode.Person,
                        title = card.title,
                        subtitle = card.subtitle,
                        badge = text.personBadge,
                        description = listOf(
                            text.loadingPerson(card.title),
                            text.librarySettingsSummary(settings),
                        ).joinToString("\n"),
                        selectedItem = null,
                        cards = if (reset) emptyList() else it.contentPage?.cards.orEmpty(),
                        actionLabel = text.actionFavoriteAdd,
                        librarySettings = settings,
                    ),
                    detailLoading = false,
                )
            }

            // Only the fetch and the result handling report failures; cancellation propagates.
            try {
                // Paging continues after the items already loaded, 30 at a time.
                val page = mainContentGateway.fetchPersonItems(
                    personId = card.id,
                    startIndex = cursor.loadedCount,
                    limit = 30,
                    settings = settings,
                )
                // Appends to the cards in the current state, e.g. 30 shown plus 30 fetched gives
                // 60.
                val mergedItems = (if (reset) emptyList() else uiState.value.contentPage?.cards.orEmpty()) + page.items
                // The first merged item becomes the selected detail; null when nothing came back.
                val detail = mergedItems.firstOrNull()
                // The next call starts at mergedItems.size.
                currentLibraryCursor = cursor.copy(
                    settings = settings,
                    loadedCount = mergedItems.size,
                    totalRecordCount = page.totalRecordCount,
                )
                _uiState.update {
                    it.copy(
                        loading = false,
                        detailLoading = true,
                        contentPage = ContentPage(
                            mode = ContentPage.Mode.Person,
                            title = card.title,
                            subtitle = card.subtitle,
                            badge = text.personBadge,
                            description = listOf(
                                text.personLoaded(card.title, page),
                                text.librarySettingsSummary(settings),
                            ).joinToString("\n"),
                            selectedItem = detail,
                            cards = mergedItems,
                            actionLabel = if (detail?.isFavorite == true) {
                                text.actionFavoriteRemove
                            } else {
                                text.actionFavoriteAdd
                            },
                            librarySettings = settings,
                            hasMore = mergedItems.size < page.totalRecordCount,
                        ),
                    )
                }
            } catch (e: Throwable) {
                // Cancelling the coroutine must not be shown as a load failure.
                if (e is CancellationException) {
                    throw e
                }
                handleContentLoadFailure(e)
            }
        }
    }

    /**
     * Runs in viewModelScope, so clearing the ViewModel cancels the refresh.
     */
    fun refreshHomeAfterWake(coordinator: HomeFlowCoordinator) {
        viewModelScope.launch {
            coordinator.refreshMissingContentAfterWake()
        }
    }
}
