package com.quanebex.visink

import com.quanebex.visink.ui.MainUiState

import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector that hands each MainUiState it receives to MainActivity.render.
 */
internal class RenderCollector(
    private val activity: MainActivity,
) : FlowCollector<MainUiState> {
    /**
     * Rendering runs inside the collecting coroutine, so the next value waits until render
     * returns.
     */
    override suspend fun emit(value: MainUiState) {
        activity.render(value)
    }
}
