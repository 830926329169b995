/*
 * Forwards a hero favorite request to the coordinator and suspends until the toggle returns.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator

private suspend fun MainViewModel.onHomeHeroFavoriteRequested(coordinator: HomeFlowCoordinator) { coordinator.toggleHeroFavorite() }
