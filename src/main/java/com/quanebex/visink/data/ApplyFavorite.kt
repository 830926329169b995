/*
 * Builds, without sending, an authorized request that changes whether an item is in the session
 * user's FavoriteItems.
 */
package com.quanebex.visink.data

import okhttp3.Request

internal fun EmbyApiClient.favoriteUpdate(isFavorite: Boolean, session: EmbySession, itemId: String): Request {
    // True selects POST with an empty body; false selects DELETE with no body.
    val method = if (isFavorite) "POST" else "DELETE"
    return authorizedRequestBuilder(
        session = session,
        path = "Users/${session.userId}/FavoriteItems/$itemId",
    )
        .method(method, if (method == "POST") EmbyApiClient.EMPTY_REQUEST_BODY else null)
        .build()
}
