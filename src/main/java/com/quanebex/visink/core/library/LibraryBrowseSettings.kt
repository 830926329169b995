/*
 * Holds a library's sort and filter, defaulting to name order and all items.
 */
package com.quanebex.visink.core.library

data class LibraryBrowseSettings(
    val sort: LibrarySort = LibrarySort.Name,
    val filter: LibraryFilter = LibraryFilter.All,
)
