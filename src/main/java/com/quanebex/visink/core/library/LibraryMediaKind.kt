/*
 * Enumerates the kinds of media a library entry can have.
 */
package com.quanebex.visink.core.library

enum class LibraryMediaKind {
    Movie,
    Series,
    Episode,
    Collection,
    Person,
    Unknown
}
