package com.quanebex.visink.ui.search

internal class SearchActivityCollectStateLambda(
    private val activity: SearchActivity,
) {
    suspend operator fun invoke() {
        // Collect suspends until the flow completes or the calling coroutine is cancelled.
        activity.flowState.uiState.collect(
            SearchActivityCollectStateCollector(activity),
        )
    }
}
