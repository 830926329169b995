/*
 * Passes the chosen content filter straight to the activity's library flow, leaving any open
 * overlay as is.
 */
package com.quanebex.visink.ui.library

import com.quanebex.visink.core.library.LibraryContentFilter

internal suspend fun applyContentFilter(activity: LibraryCategoryActivity, filter: LibraryContentFilter) {
    activity.libraryFlow.selectFilter(filter)
}
