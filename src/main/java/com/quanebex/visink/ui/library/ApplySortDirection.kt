/*
 * Closes the library flow's overlay before applying the chosen sort direction, running each
 * suspending call in turn.
 */
package com.quanebex.visink.ui.library

import com.quanebex.visink.core.library.LibrarySortDirection

internal suspend fun applySortDirection(activity: LibraryCategoryActivity, direction: LibrarySortDirection) {
    activity.libraryFlow.closeOverlay()
    activity.libraryFlow.selectSortDirection(direction)
}
