/*
 * Closes the library flow's overlay, then hands the flow the chosen facet selection, in that
 * order.
 */
package com.quanebex.visink.ui.library

import com.quanebex.visink.core.library.LibraryFacetSelection

internal suspend fun applyFacetSelection(activity: LibraryCategoryActivity, selection: LibraryFacetSelection) {
    activity.libraryFlow.closeOverlay()
    activity.libraryFlow.selectFacet(selection)
}
