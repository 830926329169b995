package com.quanebex.visink.ui.login

/**
 * Renders each emitted LoginUiState, returning only on flow completion or cancellation.
 */
private suspend fun LoginActivity.observeStateBlock() {
    viewModel.uiState.collect { state: LoginUiState ->
        render(state)
    }
}
