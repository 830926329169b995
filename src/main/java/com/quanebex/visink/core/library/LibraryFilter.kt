/*
 * Lists browse filters, which next cycles through in declaration order.
 */
package com.quanebex.visink.core.library

enum class LibraryFilter {
    All,
    Played,
    Unplayed,
    Favorite;

    fun next(): LibraryFilter {
        val values = entries
        // Favorite wraps around: (3 + 1) % 4 = 0, giving All.
        return values[(ordinal + 1) % values.size]
    }
}
