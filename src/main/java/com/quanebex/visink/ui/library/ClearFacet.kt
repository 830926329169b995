/*
 * Closes the library flow's overlay, then clears the facet of the given kind.
 */
package com.quanebex.visink.ui.library

import com.quanebex.visink.core.library.LibraryFacetKind

internal suspend fun clearFacet(activity: LibraryCategoryActivity, kind: LibraryFacetKind) {
    activity.libraryFlow.closeOverlay()
    activity.libraryFlow.clearFacet(kind)
}
