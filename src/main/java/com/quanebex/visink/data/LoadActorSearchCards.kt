/*
 * Finds content cards for a query in two calls: a search for people of type Actor, capped at 20,
 * then an item lookup by the matched person ids.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.content.ContentCard

suspend fun EmbyApiClient.searchActorItems(
    query: String,
    session: EmbySession,
    limit: Int,
): List<ContentCard> {
    // A blank query returns an empty list before any request.
    if (query.isBlank()) {
        return emptyList()
    }
    val people = getPersonSearch(
        session = session,
        searchTerm = query,
        limit = 20,
        personTypes = "Actor",
    )
    // Null or blank ids are dropped; if none remain, the item lookup is skipped.
    val personIds = people.mapNotNull { person -> person.id?.takeIf(String::isNotBlank) }
    if (personIds.isEmpty()) {
        return emptyList()
    }
    val items = getActorSearchItems(
        session = session,
        personIds = personIds,
        limit = limit,
    )
    return items.toValidContentCards(serverUrl = session.serverUrl)
}
