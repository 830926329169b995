/*
 * Runs one search request and wraps the parsed items in an EmbySearchPage. The scope chooses the
 * endpoint (Persons for actors, the user's Items for names) and which fields are requested. Sort
 * only affects name searches, and Relevance adds no sort parameters.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.search.SearchQueryScope
import com.quanebex.visink.core.search.SearchSortOption

internal suspend fun EmbyApiClient.fetchSearchPage(
    query: String,
    limit: Int,
    scope: SearchQueryScope,
    session: EmbySession,
    sort: SearchSortOption
): EmbySearchPage {
    // A blank query makes no request and returns an empty page that is not truncated.
    if (query.isBlank()) return EmbySearchPage(emptyList(), 0, false)
    // Clamps the page size to 1..99, so 0 becomes 1 and 500 becomes 99.
    val safeLimit = limit.coerceIn(1, 99)
    val params =
        linkedMapOf(
            "SearchTerm" to query,
            "Fields" to
                when (scope) {
                    SearchQueryScope.Actor -> "ImageTags"
                    SearchQueryScope.Name -> "ProductionYear,CommunityRating,ImageTags,RecursiveItemCount,MediaStreams,MediaSources"
                },
            "ImageTypeLimit" to "1",
            "EnableImageTypes" to "Primary",
            "Limit" to safeLimit.toString()
        )
    val endpoint =
        when (scope) {
            // Actor searches use the Persons endpoint, with the user id passed as a query
            // parameter rather than in the path.
            SearchQueryScope.Actor -> {
                params["UserId"] = session.userId
                params["PersonTypes"] = "Actor"
                "Persons"
            }

            SearchQueryScope.Name -> {
                params["Recursive"] = "true"
                params["IncludeItemTypes"] = "Movie,Series"
                when (sort) {
                    SearchSortOption.Relevance -> Unit
                    SearchSortOption.Newest -> {
                        params["SortBy"] = "ProductionYear,SortName"
                        params["SortOrder"] = "Descending"
                    }

                    SearchSortOption.Oldest -> {
                        params["SortBy"] = "ProductionYear,SortName"
                        params["SortOrder"] = "Ascending"
                    }
                }
                "Users/${session.userId}/Items"
            }
        }
    val response = gson.fromJson(execute(authorizedRequest(session, endpoint, params), false), ItemListResponse::class.java)
    val items = response.items.orEmpty().map {
        // Person entries with a null or blank type get "Person", so actor results always carry a
        // type.
        if (scope == SearchQueryScope.Actor && it.type.isNullOrBlank()) {
            it.copy(type = "Person")
        } else {
            it
        }
    }
    val totalCount = response.totalRecordCount ?: items.size
    // With no server total, a full page is treated as truncated. For example, limit 20 returning
    // 20 items gives true, and 12 items gives false.
    return EmbySearchPage(
        items = items,
        totalRecordCount = totalCount,
        isTruncated = if (response.totalRecordCount != null) totalCount > items.size else items.size >= safeLimit
    )
}
