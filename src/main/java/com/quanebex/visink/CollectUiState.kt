/*
 * Feeds every state emitted by the view model's uiState flow to MainActivity.render.
 */
package com.quanebex.visink

/**
 * Suspends the calling coroutine for as long as collection runs.
 */
internal suspend fun MainActivity.collectUiState() {
    viewModel.uiState.collect(RenderCollector(this))
}
