/*
 * Starts the coordinator's initial home load; force is passed straight through to it.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator

internal suspend fun MainViewModel.launchHomeLoad(coordinator: HomeFlowCoordinator, force: Boolean) { coordinator.loadInitialIfNeeded(force = force) }
