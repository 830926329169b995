/*
 * Immutable data for one home shelf card: text, optional artwork or collage, progress, card type
 * and placeholder flags, with slotKey defaulting to id.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.artwork.ArtworkResource

data class HomeShelfItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val artwork: ArtworkResource?,
    val collageArtwork: List<ArtworkResource> = emptyList(),
    val progress: Double = 0.0,
    val cardType: HomeCardType = HomeCardType.Landscape,
    val isPlaceholder: Boolean = false,
    val isFocusPlaceholder: Boolean = false,
    val slotKey: String = id,
)
