/*
 * Sort keys in a fixed cycle order.
 */
package com.quanebex.visink.core.library

enum class LibrarySort {
    Name,
    DateCreated,
    Runtime,
    Rating;

    /**
     * Wraps with a modulo, so Rating.next() returns Name.
     */
    fun next(): LibrarySort = entries[(ordinal + 1) % entries.size]
}
