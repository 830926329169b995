/*
 * Names which image of an item is meant. Backdrop and Chapter carry an index to pick one of
 * several.
 */
package com.quanebex.visink.core.artwork

sealed interface ArtworkKind {
    data object Primary : ArtworkKind

    data object Thumb : ArtworkKind

    data object Logo : ArtworkKind

    data class Backdrop(val index: Int) : ArtworkKind

    data class Chapter(val index: Int) : ArtworkKind
}
