/*
 * When a recently added item gains focus, passes its index to the coordinator's load check.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator

private suspend fun MainViewModel.onHomeRecentlyAddedItemFocused(coordinator: HomeFlowCoordinator, index: Int) { coordinator.ensureRecentlyAddedLoaded(index) }
