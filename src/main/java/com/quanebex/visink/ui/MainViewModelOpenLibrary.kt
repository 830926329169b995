/*
 * Loads one page of a library card's children into the content screen, following the same steps as
 * the favorites load. Settings are keyed by the card's id, and items are fetched with the card as
 * parent. Before the fetch, the hero card is the library card itself. After the fetch, the hero
 * card and the favorite action label follow the first loaded item and fall back to the card only
 * when no items exist. Errors other than cancellation go to handleContentLoadFailure.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.library.LibraryBrowseSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.openLibraryLoad(
    overrideSettings: LibraryBrowseSettings?,
    card: ContentCard,
    reset: Boolean,
    cursor: MainViewModel.BrowseCursor.Library,
) {
    // Explicit settings are persisted; otherwise a reset reloads the saved ones.
    val settings = overrideSettings?.also {
        // Settings are saved and loaded under card.id, so each library keeps its own saved
        // settings.
        libraryBrowsePreferences.save(card.id, it)
    } ?: if (reset) {
        libraryBrowsePreferences.load(card.id)
    } else {
        cursor.settings
    }
    // Only the settings change here; the counts are updated after a successful fetch.
    currentLibraryCursor = cursor.copy(settings = settings)
    // While loading, the message shows the loading text and the settings summary on two lines, and
    // totalRecordCount shows the previous total.
    _uiState.update { state ->
        state.copy(
            screen = MainUiState.Screen.Content,
            isLoading = true,
            contentPage = ContentPage(
                mode = ContentPage.Mode.Library,
                title = card.title,
                subtitle = text.librarySubtitle(card),
                badge = text.libraryBadge,
                message = listOf(
                    text.loadingLibrary(card.title),
                    text.librarySettingsSummary(settings),
                ).joinToString("\n"),
                heroCard = card,
                cards = if (reset) emptyList() else state.contentPage?.cards ?: emptyList(),
                favoriteActionLabel = if (card.isFavorite) text.actionFavoriteRemove else text.actionFavoriteAdd,
                librarySettings = settings,
                totalRecordCount = cursor.totalCount,
            ),
            contentLoaded = false,
        )
    }
    try {
        val result = mainContentGateway.fetchLibraryItems(
            parentId = card.id,
            startIndex = cursor.loadedCount,
            limit = MainViewModel.LIBRARY_PAGE_SIZE,
            settings = settings,
        )
        // Cards already shown are re-read after the suspend and the fetched page is appended. For
        // example, 20 shown cards plus 20 fetched gives a loadedCount of 20+20=40.
        val contentItems = (if (!reset) (uiState.value.contentPage?.cards ?: emptyList()) else emptyList()) + result.items
        currentLibraryCursor = cursor.copy(
            settings = settings,
            loadedCount = contentItems.size,
            totalCount = result.totalRecordCount,
        )
        _uiState.update { state ->
            state.copy(
                isLoading = false,
                contentPage = ContentPage(
                    mode = ContentPage.Mode.Library,
                    title = card.title,
                    subtitle = text.librarySubtitle(card),
                    badge = text.libraryBadge,
                    message = listOf(
                        text.libraryLoaded(card.title, result),
                        text.librarySettingsSummary(settings),
                    ).joinToString("\n"),
                    heroCard = contentItems.firstOrNull() ?: card,
                    cards = contentItems,
                    favoriteActionLabel = if ((contentItems.firstOrNull() ?: card).isFavorite) {
                        text.actionFavoriteRemove
                    } else {
                        text.actionFavoriteAdd
                    },
                    librarySettings = settings,
                    canLoadMore = contentItems.size < result.totalRecordCount,
                    totalRecordCount = result.totalRecordCount,
                ),
                contentLoaded = true,
            )
        }
    } catch (throwable: Throwable) {
        // Rethrowing keeps cancellation from being shown as a content error.
        if (throwable is CancellationException) throw throwable
        handleContentLoadFailure(throwable)
    }
}
