/*
 * Holds an Emby SortBy value and the direction used when none is given.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibrarySortDirection

internal data class EmbyLibrarySort(
    val sortBy: String,
    val defaultDirection: LibrarySortDirection,
)
