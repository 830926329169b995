package com.quanebex.visink.ui.detail

import com.quanebex.visink.core.artwork.ArtworkResource

/** An entry in the detail page's card rail; [artwork] is optional. */
data class DetailSimilarCard(
    val id: String,
    val title: String,
    val subtitle: String,
    val artwork: ArtworkResource?,
)
