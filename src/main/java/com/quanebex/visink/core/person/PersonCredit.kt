/*
 * One title in a person's filmography with its kind and display metadata; everything except id,
 * title and kind has an empty or null default.
 */
package com.quanebex.visink.core.person

import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.detail.ItemDetailUserData

data class PersonCredit(
    val id: String,
    val title: String,
    val kind: PersonCreditKind,
    val genres: List<String> = emptyList(),
    val productionYear: Int? = null,
    val communityRating: Double? = null,
    val qualityBadge: String? = null,
    val primaryArtwork: ArtworkResource? = null,
    val userData: ItemDetailUserData = ItemDetailUserData(),
)
