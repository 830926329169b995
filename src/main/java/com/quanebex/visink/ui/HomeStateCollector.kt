/*
 * Folds each HomeUiState from a coordinator into the view model's UI state, but only while that
 * coordinator and provider session are still the current ones. A session failure goes to the
 * model's failure handler instead of updating the state.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeFlowCoordinator
import com.quanebex.visink.core.home.HomeUiState
import com.quanebex.visink.core.home.HomeVisualState
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HomeStateCollector(val model: MainViewModel, val coordinator: HomeFlowCoordinator, val sessionIdentity: ProviderSessionIdentity): FlowCollector<HomeUiState> {
    override suspend fun emit(state: HomeUiState) {
        // Ignore updates from a coordinator or session that is no longer current.
        if (model.homeCoordinator !== coordinator ||
            model.providerComposition.contentFactory.currentSessionIdentity() != sessionIdentity
        ) {
            // Returning drops just this emission; collection goes on and checks the next one.
            return
        }

        state.sessionFailure?.let { failure ->
            model.handleHomeSessionFailure(failure.message)
            // On failure, homeFlow, isLoading and homeMessage keep their old values.
            return
        }

        // Loading shows only on the Home screen.
        model._uiState.update { current ->
            current.copy(
                homeFlow = state,
                isLoading = current.screen == MainUiState.Screen.Home && state.visualState == HomeVisualState.Loading,
                homeMessage = model.homeStatusMessage(state, current.homeMessage),
            )
        }
    }
}
