/*
 * Routes search, recommendation and search-history calls through optional override hooks held in
 * three volatile fields, and falls back to caller-supplied functions when a hook is unset. Each
 * method that takes a fallback checks only its own field, so one override can be active while the
 * others defer to their fallbacks. clear resets all three fields together. cardsSnapshot turns
 * plain content cards into a single-server SearchSnapshot, which searchWithSearcher builds after
 * running a card searcher.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.search.SearchMediaKind
import com.quanebex.visink.core.search.SearchRequest
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerConnectionInfo
import com.quanebex.visink.core.search.SearchServerId
import com.quanebex.visink.core.search.SearchSnapshot

object SearchAcceptanceOverrides {
    private const val ACCEPTANCE_SERVER_ID = "acceptance-current"
    /**
     * Cap on the in-memory history list; recordHistory drops the oldest entries beyond it.
     */
    private const val MAX_ACCEPTANCE_HISTORY = 4

    @Volatile
    private var searcherOverride: (suspend (SearchRequest) -> SearchSnapshot)? = null

    @Volatile
    private var historyOverride: MutableList<String>? = null

    @Volatile
    private var recommendationsOverride: (suspend (List<SearchServerConnectionInfo>, Int) -> List<SearchResultItem>)? = null

    /**
     * Every call throws IllegalStateException, whose message marks these overrides as debug-only.
     */
    fun install(
        searcher: suspend Unit.(query: String, limitPerServer: Int) -> List<ContentCard>,
        recentHistory: List<String> = emptyList(),
        recommendations: suspend (List<SearchServerConnectionInfo>, Int) -> List<SearchResultItem> = { _, _ -> emptyList() }
    ) {
        error("Search acceptance overrides are debug-only.")
    }

    fun installProvider(
        searcher: suspend (SearchRequest) -> SearchSnapshot,
        recentHistory: List<String> = emptyList(),
        recommendations: suspend (List<SearchServerConnectionInfo>, Int) -> List<SearchResultItem> = { _, _ -> emptyList() }
    ) {
        error("Search acceptance overrides are debug-only.")
    }

    fun clear() {
        searcherOverride = null
        historyOverride = null
        recommendationsOverride = null
    }

    fun hasOverrides(): Boolean = searcherOverride != null || historyOverride != null || recommendationsOverride != null

    suspend fun search(request: SearchRequest, fallback: suspend (SearchRequest) -> SearchSnapshot): SearchSnapshot {
        // The override's result is used whenever the hook is set; the fallback runs only when the
        // field is null.
        return searcherOverride?.invoke(request) ?: fallback(request)
    }

    suspend fun recommendations(
        servers: List<SearchServerConnectionInfo>,
        limit: Int,
        fallback: suspend (List<SearchServerConnectionInfo>, Int) -> List<SearchResultItem>
    ): List<SearchResultItem> {
        return recommendationsOverride?.invoke(servers, limit) ?: fallback(servers, limit)
    }

    fun loadHistory(fallback: () -> List<String>): List<String> {
        // toList returns a copy, so callers cannot change the override list through the result.
        return historyOverride?.toList() ?: fallback()
    }

    fun recordHistory(query: String, fallback: (String) -> Unit) {
        // Reading the field once into a local means a concurrent clear cannot null it between the
        // check and the edits below.
        val history = historyOverride
        if (history == null) {
            fallback(query)
            return
        }
        val normalized = query.trim()
        if (normalized.isNotBlank()) {
            // Case-insensitive duplicates are removed before the insert, so recording "Dune" after
            // "dune" leaves one entry, "Dune", at index 0.
            history.removeAll { it.equals(normalized, ignoreCase = true) }
            history.add(0, normalized)
            // With four entries, a fifth new query makes the size 5, and one pass drops the oldest
            // entry at the end; blank queries leave the list unchanged.
            while (history.size > MAX_ACCEPTANCE_HISTORY) {
                history.removeAt(history.lastIndex)
            }
        }
    }

    internal fun cardsSnapshot(request: SearchRequest, cards: List<ContentCard>): SearchSnapshot {
        val server = request.servers.firstOrNull()
        // With no servers in the request, the results are attributed to a fixed acceptance id and
        // the display name "Acceptance".
        val role = server?.role ?: SearchServerId(ACCEPTANCE_SERVER_ID)
        val displayName = server?.displayName ?: "Acceptance"
        val items = cards.map { card ->
            SearchResultItem(
                id = "${role.value}-${card.id}",
                sourceItemId = card.id,
                title = card.title,
                subtitle = card.subtitle,
                metaPrimary = card.badge.takeIf { it.isNotBlank() },
                artwork = card.primaryArtwork,
                server = role,
                serverDisplayName = displayName,
                year = card.productionYear,
                mediaKind = when {
                    // Type matching ignores case, and any type other than Series or Person,
                    // including an empty one, maps to Movie.
                    card.type.equals("Series", ignoreCase = true) -> SearchMediaKind.Series
                    card.type.equals("Person", ignoreCase = true) -> SearchMediaKind.Person
                    else -> SearchMediaKind.Movie
                },
                seriesId = card.seriesId.takeIf { it.isNotBlank() }
            )
        }
        // Latency is reported as 0, the match count equals the number of results, and the single
        // server is listed as requiring authentication.
        return SearchSnapshot(
            query = request.query,
            sort = request.sort,
            results = items,
            serverDisplayNames = mapOf(role to displayName),
            serverMatchCounts = mapOf(role to items.size),
            serverLatencyMs = mapOf(role to 0),
            authRequiredServers = listOf(role)
        )
    }
}
