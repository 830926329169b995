/*
 * Builds one page of a user's recent items from an Emby server and, on the first page only,
 * fetches the favorite-type counts in parallel with it. Items flagged by
 * needsEpisodeSeriesHydration get their series fields filled in from a batched detail lookup. Ids
 * the batch leaves unresolved are then fetched one at a time. Lookup failures other than
 * cancellation or session expiry leave the affected items as they were, and the hydrated list is
 * mapped to recent items using the session's server URL.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.mine.MineRecentCounts
import com.quanebex.visink.core.mine.MineRecentFilter
import com.quanebex.visink.core.mine.MineRecentPage
import com.quanebex.visink.core.mine.MineRecentProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class EmbyMineRecentProvider(
    private val gateway: EmbyMineGateway,
    private val session: EmbySession,
    private val favoriteTypeCounts: EmbyMineFavoriteTypeCounts = EmbyMineFavoriteTypeCounts(gateway, session)
) : MineRecentProvider {
    override suspend fun fetchRecentPage(filter: MineRecentFilter, startIndex: Int, limit: Int): MineRecentPage = coroutineScope {
        // Zero or negative limits become 1, and large ones are capped at USER_ITEMS_PAGE_SIZE. A
        // negative startIndex is sent as 0.
        val pageSize = limit.coerceIn(1, USER_ITEMS_PAGE_SIZE)
        val pageDeferred = async {
            gateway.fetchMineUserItems(session, EmbyMineQueries.recent(filter, startIndex.coerceAtLeast(0), pageSize))
        }
        // Only the first page asks for counts. Later pages fall back to MineRecentCounts.empty.
        val countsDeferred = if (startIndex == 0) async { favoriteTypeCounts.get() } else null
        val response = pageDeferred.await()
        val items = hydrateEpisodeSeries(response.items.orEmpty())
        val recentItems = items.mapNotNull { it.toMineRecentItem(session.serverUrl) }
        // Without totalRecordCount, the total is startIndex plus the items that survived mapping,
        // e.g. 40 + 18 = 58.
        MineRecentPage(
            items = recentItems,
            totalCount = response.totalRecordCount ?: (startIndex + recentItems.size),
            counts = countsDeferred?.await() ?: MineRecentCounts.empty
        )
    }

    private suspend fun hydrateEpisodeSeries(items: List<EmbyItem>): List<EmbyItem> {
        // Each target keeps its original index so the rebuild below can leave all other positions
        // untouched.
        val targets = items.mapIndexedNotNull { index, item ->
            index.takeIf { item.needsEpisodeSeriesHydration() }?.let { it to item }
        }
        if (targets.isEmpty()) return items

        val merged = linkedMapOf<String, EmbyItemDetail>()
        val fallbackItems = linkedMapOf<String, EmbyItem>()
        // Ids are trimmed, blanks dropped and duplicates merged, so repeated items share one
        // lookup.
        val missingIds = targets
            .mapNotNull { (_, item) ->
                item.id?.trim()?.takeIf(String::isNotEmpty)
            }
            .distinct()
        missingIds.chunked(MAX_EMBY_ITEM_BATCH_SIZE).forEach { batch ->
            val detailsById = try {
                // Cancellation and session expiry are rethrown to abort the whole page. Any other
                // error yields an empty map, which sends every id of the batch to the single-item
                // retry.
                gateway.fetchItemDetailsByIds(
                    session = session,
                    itemIds = batch,
                    fields = "SeriesId,SeriesName,SeriesPrimaryImageTag,ImageTags,ParentIndexNumber,IndexNumber",
                    enableImageTypes = "Primary,Thumb"
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionExpiredException) {
                throw e
            } catch (e: Exception) {
                emptyMap()
            }
            batch.forEach { itemId ->
                detailsById[itemId]?.let { merged[itemId] = it }
            }

            // Ids the batch lookup did not resolve are fetched one by one, four at a time.
            val retryIds = batch.filterNot(merged::containsKey)
            // Each retry chunk is awaited before the next starts. A rethrown exception in one
            // async cancels its siblings and leaves this function.
            retryIds.chunked(SINGLE_ITEM_FALLBACK_CONCURRENCY).forEach { retryBatch ->
                val fallbackDetails = coroutineScope {
                    retryBatch.map { itemId ->
                        async {
                            val item = try {
                                gateway.fetchMineItem(
                                    session = session,
                                    itemId = itemId,
                                    fields = "SeriesId,SeriesName,SeriesPrimaryImageTag,ImageTags,ParentIndexNumber,IndexNumber"
                                )
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: SessionExpiredException) {
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                            itemId to item
                        }
                    }.awaitAll()
                }
                fallbackDetails.forEach { (itemId, item) ->
                    item?.let { fallbackItems[itemId] = it }
                }
            }
        }

        // Nothing was resolved, so the original list is returned as is.
        if (merged.isEmpty() && fallbackItems.isEmpty()) {
            return items
        }

        val targetIndexes = targets.map { it.first }.toSet()
        return items.mapIndexed { index, item ->
            if (index !in targetIndexes) return@mapIndexed item
            // The trimmed id matches the map keys. A blank id finds nothing, so the item is copied
            // unchanged.
            val itemId = item.id?.trim().orEmpty()
            val detail = merged[itemId]
            val fallback = fallbackItems[itemId]
            // Values the item already has win, then the batch detail, then the single fetch, so
            // existing fields are never overwritten.
            item.copy(
                seriesId = item.seriesId ?: detail?.seriesId ?: fallback?.seriesId,
                seriesName = item.seriesName ?: detail?.seriesName ?: fallback?.seriesName,
                seriesPrimaryImageTag = item.seriesPrimaryImageTag ?: detail?.seriesPrimaryImageTag ?: fallback?.seriesPrimaryImageTag,
                parentIndexNumber = item.parentIndexNumber ?: detail?.parentIndexNumber ?: fallback?.parentIndexNumber,
                imageTags = item.imageTags ?: detail?.imageTags ?: fallback?.imageTags
            )
        }
    }
}
