/*
 * When a resume item gains focus, passes its index to the coordinator's load check.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator

private suspend fun MainViewModel.onHomeResumeItemFocused(coordinator: HomeFlowCoordinator, index: Int) { coordinator.ensureResumeItemsLoaded(index) }
