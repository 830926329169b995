/*
 * Holds one immutable row of search results. sourceItemId falls back to id, and serverColor
 * defaults to a fully opaque ARGB value.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.artwork.ArtworkResource

data class SearchItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val sourceItemId: String = id,
    val type: String = "",
    val artwork: ArtworkResource? = null,
    val gradientClass: String? = null,
    val artworkSeed: String = "",
    val seriesId: String = "",
    val serverName: String = "",
    val metaPrimary: String? = null,
    val showPosterChrome: Boolean = true,
    val placeholder: Boolean = false,
    val serverColor: Int = 0xFF4F9EFF.toInt()
)
