/*
 * Holds the display data for an upcoming item: text fields, a badge and optional artwork.
 */
package com.quanebex.visink.core.player

import com.quanebex.visink.core.artwork.ArtworkResource

data class PlaybackNextUpItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val overview: String,
    val artwork: ArtworkResource?,
)
