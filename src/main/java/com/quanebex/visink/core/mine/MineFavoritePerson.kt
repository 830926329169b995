/*
 * Holds the display fields of one favorite person; artwork is optional and defaults to null.
 */
package com.quanebex.visink.core.mine

import com.quanebex.visink.core.artwork.ArtworkResource

data class MineFavoritePerson(
    val id: String,
    val name: String,
    val subtitle: String,
    val artwork: ArtworkResource? = null,
)
