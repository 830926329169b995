/*
 * Fetches the next page of one folder's library section.
 */
package com.quanebex.visink.core.home

suspend fun catchUpLibraryOutcome(
    provider: HomeLibraryProvider,
    folderId: String,
    section: HomeLibrarySection,
    coordinator: HomeFlowCoordinator,
): HomeContentPage {
    // Starts after the loaded items (20 held gives startIndex 20), and a folder missing from state
    // counts as lacking collections.
    return provider.fetchLibraryPage(
        folderId = folderId,
        folderTitle = section.folderTitle,
        startIndex = section.items.size,
        limit = coordinator.config.libraryPageSize,
        containsCollections = coordinator.state.value.folders.firstOrNull { it.id == folderId }?.containsCollections == true,
    )
}
