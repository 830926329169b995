/*
 * Turns a batch of latest-item hero candidates into heroes concurrently, loading series details
 * for episode candidates first so each mapping can reuse them. One batch fetch covers as many
 * series ids as it can, and each id it misses gets a single async fetch shared by all candidates
 * of that series. One async mapping per candidate then runs in the caller's scope, and the
 * results, nulls included, are returned in completion order rather than candidate order.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeHero
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

private suspend fun CoroutineScope.mapLatestHeroBatchAsCompleted(
    candidates: List<EmbyHomeHeroProvider.LatestHeroCandidate>,
    provider: EmbyHomeHeroProvider
): List<HomeHero?> {
    val seriesIds = candidates.mapNotNull { provider.episodeSeriesId(it.detail) }.distinct()
    val seriesDetails = provider.fetchBatchedSeriesDetails(seriesIds)
    val missingSeriesTasks = seriesIds
        .filterNot(seriesDetails::containsKey)
        .associateWith { seriesId -> async { fetchSeriesDetailsOrNull(provider, seriesId) } }
    val pendingMappings = candidates.map { candidate ->
        async {
            mapLatestHero(
                candidate = candidate,
                seriesDetails = seriesDetails,
                missingSeriesTasks = missingSeriesTasks,
                provider = provider
            )
        }
    }.toMutableList()

    // Heroes are collected in the order their mappings complete.
    return buildList {
        while (pendingMappings.isNotEmpty()) {
            val (completed, hero) = select<Pair<Deferred<HomeHero?>, HomeHero?>> {
                pendingMappings.forEach { deferred ->
                    deferred.onAwait { hero -> deferred to hero }
                }
            }
            // Removing the finished deferred is required: a completed deferred stays selectable,
            // so leaving it in would make select return it again on every loop.
            pendingMappings.remove(completed)
            add(hero)
        }
    }
}

private suspend fun CoroutineScope.fetchSeriesDetailsOrNull(provider: EmbyHomeHeroProvider, seriesId: String): EmbyItemDetail? =
    SeriesDetailTask(provider, seriesId)(this)

private suspend fun CoroutineScope.mapLatestHero(
    candidate: EmbyHomeHeroProvider.LatestHeroCandidate,
    seriesDetails: Map<String, EmbyItemDetail>,
    missingSeriesTasks: Map<String, Deferred<EmbyItemDetail?>>,
    provider: EmbyHomeHeroProvider,
): HomeHero? = PendingHeroTask(provider, candidate, seriesDetails, missingSeriesTasks)(this)
