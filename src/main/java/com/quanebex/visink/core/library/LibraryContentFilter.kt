/*
 * Lists content filters: all items, unwatched ones or resumable ones.
 */
package com.quanebex.visink.core.library

enum class LibraryContentFilter {
    All,
    Unwatched,
    Resumable,
}
