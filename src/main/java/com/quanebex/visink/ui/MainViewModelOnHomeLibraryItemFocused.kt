/*
 * When a library item gains focus, passes the folder id and index so the coordinator ensures those
 * items are loaded.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator

private suspend fun MainViewModel.onHomeLibraryItemFocused(coordinator: HomeFlowCoordinator, folderId: String, index: Int) { coordinator.ensureLibraryItemsLoaded(folderId, index) }
