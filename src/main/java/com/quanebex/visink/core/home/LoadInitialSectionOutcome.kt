/*
 * Fetches a folder's first library page from index zero, reading the collections flag from the
 * folder itself rather than coordinator state.
 */
package com.quanebex.visink.core.home

suspend fun loadInitialSectionOutcome(
    provider: HomeLibraryProvider,
    folder: HomeFolder,
    coordinator: HomeFlowCoordinator,
): HomeContentPage {
    return provider.fetchLibraryPage(
        folderId = folder.id,
        folderTitle = folder.title,
        startIndex = 0,
        limit = coordinator.config.libraryPageSize,
        containsCollections = folder.containsCollections,
    )
}
