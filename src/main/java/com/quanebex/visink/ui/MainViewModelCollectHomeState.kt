/*
 * Suspends while collecting the coordinator's state into a HomeStateCollector bound to the given
 * model and session identity.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator

internal suspend fun MainViewModel.collectHomeState(coordinator: HomeFlowCoordinator, model: com.quanebex.visink.ui.MainViewModel, sessionIdentity: com.quanebex.visink.core.provider.ProviderSessionIdentity) { coordinator.state.collect(HomeStateCollector(model, coordinator, sessionIdentity)) }
