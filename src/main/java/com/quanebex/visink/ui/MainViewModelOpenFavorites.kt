/*
 * Loads one page of the favorites list into the content screen, as a suspend extension on
 * MainViewModel. It resolves the browse settings, stores a cursor holding them in
 * currentLibraryCursor and publishes a loading state through _uiState. It then fetches a page from
 * mainContentGateway and appends it to the shown cards, or replaces them on reset. The finished
 * page is published, while any failure other than cancellation goes to handleContentLoadFailure.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.library.LibraryBrowseSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.openFavoritesLoad(
    overrideSettings: LibraryBrowseSettings?,
    reset: Boolean,
    cursor: MainViewModel.BrowseCursor.Favorites,
) {
    // Explicit settings are persisted; otherwise a reset reloads the saved ones.
    val settings = overrideSettings?.also {
        // Favorites use the fixed preference key "__favorites__" for both save and load.
        libraryBrowsePreferences.save("__favorites__", it)
    } ?: if (reset) {
        libraryBrowsePreferences.load("__favorites__")
    } else {
        cursor.settings
    }
    // The cursor takes the new settings before the fetch, but loadedCount and totalCount still
    // hold the old values until the fetch succeeds.
    currentLibraryCursor = cursor.copy(settings = settings)
    // On reset the loading state clears the cards; otherwise the current cards stay visible while
    // the next page loads.
    _uiState.update { state ->
        state.copy(
            screen = MainUiState.Screen.Content,
            isLoading = true,
            contentPage = ContentPage(
                mode = ContentPage.Mode.Library,
                title = text.actionFavoriteAdd,
                subtitle = text.librarySettingsSummary(settings),
                badge = text.libraryBadge,
                message = text.searchPrompt(""),
                cards = if (reset) emptyList() else (state.contentPage?.cards ?: emptyList()),
                librarySettings = settings,
                favoriteActionLabel = text.actionFavoriteRemove,
            ),
            contentLoaded = false,
        )
    }
    try {
        // The page starts at the old cursor's loadedCount, so successive calls continue where the
        // last page ended.
        val result = mainContentGateway.fetchFavoriteItems(
            startIndex = cursor.loadedCount,
            limit = MainViewModel.LIBRARY_PAGE_SIZE,
            settings = settings,
        )
        // Cards are read again from uiState after the suspending fetch. For example, 40 shown
        // cards plus 20 fetched gives 60 cards and a loadedCount of 60.
        val contentItems = (if (!reset) (uiState.value.contentPage?.cards ?: emptyList()) else emptyList()) + result.items
        currentLibraryCursor = cursor.copy(
            settings = settings,
            loadedCount = contentItems.size,
            totalCount = result.totalRecordCount,
        )
        // canLoadMore compares loaded cards with the server total: 60 of 75 gives true, and 75 of
        // 75 gives false.
        _uiState.update { state ->
            state.copy(
                isLoading = false,
                contentPage = ContentPage(
                    mode = ContentPage.Mode.Library,
                    title = text.actionFavoriteAdd,
                    subtitle = text.librarySettingsSummary(settings),
                    badge = text.libraryBadge,
                    message = text.libraryLoaded(text.actionFavoriteAdd, result),
                    heroCard = contentItems.firstOrNull(),
                    cards = contentItems,
                    librarySettings = settings,
                    favoriteActionLabel = text.actionFavoriteRemove,
                    canLoadMore = contentItems.size < result.totalRecordCount,
                ),
                contentLoaded = true,
            )
        }
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a load
        // failure.
        if (throwable is CancellationException) throw throwable
        handleContentLoadFailure(throwable)
    }
}
