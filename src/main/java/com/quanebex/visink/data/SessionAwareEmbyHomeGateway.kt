/*
 * Decorates another EmbyHomeGateway so that every home-screen request, from views, resume, latest
 * and recommendations to item details and favorite toggles, runs through mapSessionFailure. Each
 * override passes its arguments unchanged to the wrapped delegate and returns its result, so any
 * error handling done there applies the same way to all eight operations. Callers depend only on
 * the interface, so this wrapper can take the delegate's place without changes elsewhere.
 */
package com.quanebex.visink.data

/**
 * The wrapper holds no state of its own; all request behaviour comes from the delegate it is
 * given.
 */
internal class SessionAwareEmbyHomeGateway(
    private val delegate: EmbyHomeGateway,
) : EmbyHomeGateway {
    override suspend fun fetchHomeViews(session: EmbySession): ItemListResponse =
        mapSessionFailure { delegate.fetchHomeViews(session) }

    override suspend fun fetchHomeResumeItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse =
        mapSessionFailure { delegate.fetchHomeResumeItems(session, query, fresh) }

    override suspend fun fetchHomeUserItems(
        session: EmbySession,
        query: Map<String, String>,
    ): ItemListResponse =
        mapSessionFailure { delegate.fetchHomeUserItems(session, query) }

    override suspend fun fetchHomeLatestItems(
        session: EmbySession,
        query: Map<String, String>,
    ): List<EmbyItem> =
        mapSessionFailure { delegate.fetchHomeLatestItems(session, query) }

    override suspend fun fetchHomeRecommendations(
        session: EmbySession,
        query: Map<String, String>,
    ): List<EmbyRecommendationGroup> =
        mapSessionFailure { delegate.fetchHomeRecommendations(session, query) }

    override suspend fun fetchHomeItem(
        session: EmbySession,
        itemId: String,
        fields: String,
    ): EmbyItemDetail =
        mapSessionFailure { delegate.fetchHomeItem(session, itemId, fields) }

    override suspend fun fetchItemDetailsByIds(
        session: EmbySession,
        itemIds: List<String>,
        fields: String,
        enableUserData: Boolean,
        enableImageTypes: String?,
        fresh: Boolean,
    ): Map<String, EmbyItemDetail> =
        mapSessionFailure {
            // Named arguments keep the two Boolean flags and the nullable image-type string from
            // being passed in the wrong order.
            delegate.fetchItemDetailsByIds(
                session = session,
                itemIds = itemIds,
                fields = fields,
                enableUserData = enableUserData,
                enableImageTypes = enableImageTypes,
                fresh = fresh,
            )
        }

    /**
     * The return type is inferred from mapSessionFailure, so it matches whatever the delegate's
     * setHomeFavorite returns.
     */
    override suspend fun setHomeFavorite(
        session: EmbySession,
        itemId: String,
        favorite: Boolean,
    ) =
        mapSessionFailure { delegate.setHomeFavorite(session, itemId, favorite) }
}
