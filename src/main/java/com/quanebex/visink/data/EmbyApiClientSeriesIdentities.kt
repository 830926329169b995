/*
 * Resolves series identities with provider ids, first through one batched Items request and then
 * through per-id lookups for ids the batch missed. Results follow the first-occurrence order of
 * the normalized ids. Ids that neither step resolves are dropped.
 */
package com.quanebex.visink.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun EmbyApiClient.getSeriesIdentities(
    ids: List<String>,
    session: EmbySession,
    forceRefresh: Boolean
): List<EmbySeriesIdentity> =
    coroutineScope {
        // Ids that normalize to null are dropped, and duplicates collapse, so ["a", "a"] is
        // requested once.
        val seriesIds = ids.mapNotNull(String::normalizedId).distinct()
        if (seriesIds.isEmpty()) return@coroutineScope emptyList()
        val seriesIdSet = seriesIds.toSet()

        // Limit equals the id count, so one page can hold every requested series. Entries whose id
        // is outside the requested set are discarded.
        val batched =
            execute(
                authorizedRequest(
                    session,
                    "Users/${session.userId}/Items",
                    mapOf(
                        "Ids" to seriesIds.joinToString(","),
                        "IncludeItemTypes" to "Series",
                        "Fields" to "ProviderIds",
                        "EnableTotalRecordCount" to "false",
                        "Limit" to seriesIds.size.toString()
                    )
                ).withFreshPolicy(forceRefresh)
            ).let { gson.fromJson(it, EmbySeriesIdentityPage::class.java).items.orEmpty() }
                .filter { it.id.normalizedId() in seriesIdSet }
                .associateBy { requireNotNull(it.id.normalizedId()) }

        // Series missing from the batch response are fetched one by one, four at a time.
        val missingIds = seriesIds.filterNot(batched::containsKey)
        // A fallback result is kept only when its own normalized id equals the requested id. Null
        // results are dropped.
        val recovered =
            missingIds.chunked(4).flatMap { chunk ->
                chunk.map { id -> async { id to getSeriesIdentity(session, id, forceRefresh) } }
                    .awaitAll()
                    .mapNotNull { (id, identity) ->
                        identity?.takeIf { it.id.normalizedId() == id }?.let { id to it }
                    }
            }.toMap()

        // The keys of the two maps never overlap, because missingIds excludes every batched key.
        val byId = batched + recovered
        seriesIds.mapNotNull(byId::get)
    }
