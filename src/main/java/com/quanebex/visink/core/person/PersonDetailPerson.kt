/*
 * Holds what a person detail screen shows; only id and name are required, so every other field
 * falls back to empty, null or default values when absent.
 */
package com.quanebex.visink.core.person

import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.detail.ItemDetailUserData

data class PersonDetailPerson(
    val id: String,
    val name: String,
    val overview: String = "",
    val primaryArtwork: ArtworkResource? = null,
    val premiereDate: String? = null,
    val birthYear: Int? = null,
    val birthPlace: String? = null,
    val communityRating: Double? = null,
    val providerIds: Map<String, String> = emptyMap(),
    val userData: ItemDetailUserData = ItemDetailUserData(),
)
