package com.quanebex.visink.data

import okhttp3.OkHttpClient

class EmbyApiClient(
    private val client: OkHttpClient,
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    // Pages through the episodes of a series in chunks of up to 120, stopping at 600 items,
    // an empty or short page, or once the reported total has been reached.
    private suspend fun paginateSeasonEpisodes(
        session: EmbySession,
        seriesId: String,
        baseQuery: Map<String, String>,
        fresh: Boolean,
    ): List<EmbyItem> {
        val all = mutableListOf<EmbyItem>()
        var start = 0
        while (start < 600) {
            // Caps the last request so the total never passes 600; at start 540 the limit is 60.
            val limit = minOf(120, 600 - start)
            val request = authorizedRequest(
                session = session,
                path = "Shows/$seriesId/Episodes",
                query = baseQuery + mapOf("StartIndex" to start.toString(), "Limit" to limit.toString()),
            ).withFreshPolicy(fresh)
            val page = parseItemPage(executeUserDataRead(session, request))
            val items = page.items.orEmpty()
            all += items
            // An empty page would leave start unchanged and repeat the same request forever, so it
            // ends paging.
            if (items.isEmpty()) {
                return all
            }
            start += items.size
            // Without a reported total, only a short page stops paging early.
            if (page.totalRecordCount?.let { start >= it } == true || items.size < limit) {
                return all
            }
        }
        return all
    }

}
