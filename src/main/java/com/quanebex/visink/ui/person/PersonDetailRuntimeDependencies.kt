package com.quanebex.visink.ui.person

import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.person.PersonDetailProvider
import com.quanebex.visink.core.person.PersonDetailRouteRequest
import com.quanebex.visink.core.provider.ProviderSessionIdentity

/**
 * Replacement collaborators for the person screen. Null members fall back to the runtime; a
 * routeHandler returning true consumes the route.
 */
data class PersonDetailRuntimeDependencies(
    val sessionIdentity: ProviderSessionIdentity,
    val provider: PersonDetailProvider? = null,
    val favoriteWriter: ItemDetailFavoriteWriter? = null,
    val clockText: String? = null,
    val routeHandler: ((PersonDetailRouteRequest) -> Boolean)? = null,
)
