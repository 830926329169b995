/*
 * Closes the library flow's overlay, then applies the chosen sort option to it.
 */
package com.quanebex.visink.ui.library

import com.quanebex.visink.core.library.LibrarySortOption

internal suspend fun applySort(activity: LibraryCategoryActivity, option: LibrarySortOption) {
    activity.libraryFlow.closeOverlay()
    activity.libraryFlow.selectSort(option)
}
