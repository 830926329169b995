/*
 * Holds the detail data for one item as an immutable value, including artwork, ratings, user
 * state, media sources and people.
 */
package com.quanebex.visink.core.detail

import com.quanebex.visink.core.artwork.ArtworkResource

/**
 * Only id, title and kind must be given; every other field has a default, mostly empty text, zero,
 * null or an empty list.
 */
data class ItemDetailItem(
    val id: String,
    val title: String,
    val kind: ItemDetailKind,
    val overview: String = "",
    val backdropArtwork: ArtworkResource? = null,
    val logoArtwork: ArtworkResource? = null,
    val runtimeTicks: Long = 0,
    val productionYear: Int? = null,
    val genres: List<String> = emptyList(),
    val officialRating: String? = null,
    val communityRating: Double? = null,
    val childCount: Int? = null,
    val userData: ItemDetailUserData = ItemDetailUserData(),
    val mediaSources: List<ItemDetailMediaSource> = emptyList(),
    val people: List<ItemDetailPerson> = emptyList(),
)
