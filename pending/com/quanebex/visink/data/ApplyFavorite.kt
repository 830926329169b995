package com.quanebex.visink.data

suspend fun EmbyApiClient.setFavorite(session: EmbySession, itemId: String, isFavorite: Boolean) {
    val method = if (isFavorite) "POST" else "DELETE"
    // POST marks the item as a favorite and DELETE clears it; only POST carries the empty body.
    val request = authorizedRequestBuilder(
        session = session,
        path = "Users/${session.userId}/FavoriteItems/$itemId",
    )
        .method(method, if (method == "POST") EmbyApiClient.EMPTY_REQUEST_BODY else null)
        .build()
    execute(request)
    // Cached user-data reads are dropped so the new favorite state is read fresh.
    invalidateUserDataReads(session)
}
