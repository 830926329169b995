/*
 * Immutable person record: id, name, optional role and artwork, type defaulting to "Actor".
 */
package com.quanebex.visink.core.detail

import com.quanebex.visink.core.artwork.ArtworkResource

data class ItemDetailPerson(
    val id: String,
    val name: String,
    val role: String = "",
    val artwork: ArtworkResource? = null,
    val type: String = "Actor",
)
