/*
 * Immutable value for one library grid card; the adapter identifies items by id alone but treats a
 * card as changed when any field differs.
 */
package com.quanebex.visink.ui.library

import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.library.LibraryMediaKind

data class LibraryCategoryCard(
    val id: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val kind: LibraryMediaKind,
    val seriesId: String? = null,
    val communityRating: Double? = null,
    val artwork: ArtworkResource? = null,
    val artworkFallbackKey: String? = null,
)
