/*
 * Identifies one artwork image by item id and kind, with an optional revision.
 */
package com.quanebex.visink.core.artwork

data class ArtworkReference(
    val itemId: String,
    val kind: ArtworkKind,
    val revision: String? = null
)
