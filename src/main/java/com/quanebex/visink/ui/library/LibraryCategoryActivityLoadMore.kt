/*
 * Forwards the given position to libraryFlow.loadMoreIfNeeded, suspending until that call returns.
 */
package com.quanebex.visink.ui.library

internal suspend fun LibraryCategoryActivity.loadMoreForPosition(position: Int) {
    libraryFlow.loadMoreIfNeeded(position)
}
