/*
 * Fetches search hints for movies, series, episodes and people, and turns each hint into a content
 * card built against the session's server URL.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.content.ContentCard

suspend fun EmbyApiClient.searchHints(
    query: String,
    session: EmbySession,
    limit: Int,
): List<ContentCard> {
    // A blank query returns an empty list without contacting the server.
    if (query.isBlank()) {
        return emptyList()
    }

    val request = authorizedRequest(
        session = session,
        path = "Search/Hints",
        query = mapOf(
            "SearchTerm" to query,
            "UserId" to session.userId,
            "Limit" to limit.toString(),
            "IncludeItemTypes" to "Movie,Series,Episode,Person",
        ),
    )
    val response = execute(request, false)
    // A null parsed array becomes an empty list, and cards whose id is blank after conversion are
    // dropped.
    return gson.fromJson(response, Array<SearchHint>::class.java)
        .orEmpty()
        .map { hint ->
            hint.toCard(serverUrl = session.serverUrl)
        }
        .filter { card -> card.id.isNotBlank() }
}
