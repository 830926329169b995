package com.quanebex.visink.data

suspend fun EmbyApiClient.setPlayed(session: EmbySession, itemId: String, isPlayed: Boolean) {
    val method = if (isPlayed) "POST" else "DELETE"
    // POST marks the item as played and DELETE clears it; only POST carries the empty body.
    val request = authorizedRequestBuilder(
        session = session,
        path = "Users/${session.userId}/PlayedItems/$itemId",
    )
        .method(method, if (method == "POST") EmbyApiClient.EMPTY_REQUEST_BODY else null)
        .build()
    execute(request)
    // Cached user-data reads are dropped so the new played state is read fresh.
    invalidateUserDataReads(session)
}
