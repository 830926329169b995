/*
 * Loads filter groups, then opens the facet overlay of the given kind once loading returns.
 */
package com.quanebex.visink.ui.library

import com.quanebex.visink.core.library.LibraryFacetKind

internal suspend fun openFacetOverlayAfterLoading(activity: LibraryCategoryActivity, kind: LibraryFacetKind) {
    activity.libraryFlow.loadFilterGroups()
    activity.libraryFlow.openFacetOverlay(kind)
}
