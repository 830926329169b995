package com.quanebex.visink.data

// Fetches a random page of movies and series with a primary image.
suspend fun EmbyApiClient.fetchRecommendationsPage(limit: Int, session: EmbySession): EmbySearchPage {
        // The limit is clamped to 1..99, so 0 becomes 1 and 500 becomes 99.
        val requestedLimit = limit.coerceIn(1, 99)
        val requestBuilder = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items",
            query = linkedMapOf(
                "Recursive" to "true",
                "IncludeItemTypes" to "Movie,Series",
                "HasPrimaryImage" to "true",
                "Fields" to "ProductionYear,ImageTags,RecursiveItemCount,MediaStreams",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary",
                "SortBy" to "Random",
                "Limit" to requestedLimit.toString(),
            ),
        )
        val parsed = gson.fromJson(execute(requestBuilder, false), ItemListResponse::class.java)
        val items = parsed.items.orEmpty()
        // When the server omits the total, a full page counts as a sign of more. For example, with
        // limit 20, getting 20 items gives isTruncated true, and getting 12 gives false.
        val totalCount = parsed.totalRecordCount ?: items.size
        return EmbySearchPage(
            items = items,
            totalRecordCount = totalCount,
            isTruncated = if (parsed.totalRecordCount != null) totalCount > items.size else items.size >= requestedLimit,
        )
    }
