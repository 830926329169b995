/*
 * Pairs person-detail lookup and an optional favorite writer with a non-null session identity.
 */
package com.quanebex.visink.core.composition

import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.person.PersonDetailProvider
import com.quanebex.visink.core.provider.ProviderSessionIdentity

data class ProviderPersonServices(
    val personDetails: PersonDetailProvider,
    val favoriteWriter: ItemDetailFavoriteWriter?,
    val sessionIdentity: ProviderSessionIdentity,
)
