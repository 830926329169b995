/*
 * Holds a home folder's id, title and artworks, plus a collections flag that defaults to false.
 */
package com.quanebex.visink.core.home

import com.quanebex.visink.core.artwork.ArtworkResource

data class HomeFolder(
    val id: String,
    val title: String,
    val artworks: List<ArtworkResource>,
    val containsCollections: Boolean = false,
)
