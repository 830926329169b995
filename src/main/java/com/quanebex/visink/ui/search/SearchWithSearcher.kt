package com.quanebex.visink.ui.search

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.MainContentSessionExpiredException
import com.quanebex.visink.core.search.SearchAuthenticationRequiredException
import com.quanebex.visink.core.search.SearchRequest
import com.quanebex.visink.core.search.SearchSnapshot

// Runs a card searcher and turns its cards into a snapshot; an expired session becomes an authentication error.
internal suspend fun searchWithSearcher(
    searcher: suspend Unit.(query: String, limitPerServer: Int) -> List<ContentCard>,
    request: SearchRequest
): SearchSnapshot {
    val cards = try {
        // The searcher has a Unit receiver, so Unit is passed as the first argument.
        searcher(Unit, request.query, request.limitPerServer)
    } catch (error: MainContentSessionExpiredException) {
        // The original exception stays as the cause; a null message becomes an empty string.
        throw SearchAuthenticationRequiredException(error.message.orEmpty(), error)
    }
    return SearchAcceptanceOverrides.cardsSnapshot(request, cards)
}
