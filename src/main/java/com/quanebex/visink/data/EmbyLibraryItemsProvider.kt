/*
 * Serves library pages, filter groups and item enrichment from an Emby server through the gateway
 * and session. fetchPage sends filters to the server and re-checks each returned item locally.
 * When any item fails that check, the folder, filter and facet combination goes into a
 * lock-guarded set shared by calls on this provider, and the page is rebuilt by fetchFilteredPage,
 * which scans from the start of the list and filters locally. Gateway calls go through
 * libraryCall, which maps failures to LibraryProviderFailure, or libraryCallOrNull, which turns
 * non-authentication failures into null. enrichItems gathers details in batches with per-item
 * fallbacks, then series samples.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibraryContentFilter
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibraryFacetSelection
import com.quanebex.visink.core.library.LibraryFilterGroup
import com.quanebex.visink.core.library.LibraryFilterGroupsRequest
import com.quanebex.visink.core.library.LibraryItem
import com.quanebex.visink.core.library.LibraryItemsProvider
import com.quanebex.visink.core.library.LibraryMediaKind
import com.quanebex.visink.core.library.LibraryPage
import com.quanebex.visink.core.library.LibraryPageRequest
import com.quanebex.visink.core.library.LibraryQueryCapabilities
import com.quanebex.visink.core.library.LibrarySortDirection
import com.quanebex.visink.core.library.LibrarySortOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private const val LIBRARY_ENRICHMENT_FIELDS = "ProductionYear,Genres,GenreItems,Studios,RecursiveItemCount,ChildCount,CommunityRating,MediaStreams,MediaSources"

/**
 * True when any field that EmbyLibraryItemMapper.enrich can fill from a detail response is still
 * missing; a null episode count matters only for series.
 */
private fun LibraryItem.needsDetailEnrichment(): Boolean =
    genres.isEmpty() ||
        studios.isEmpty() ||
        year == null ||
        communityRating == null ||
        qualityBadge == null ||
        (kind == LibraryMediaKind.Series && episodeCount == null)

/**
 * Gives each sort option its Emby sort field list and default direction; SortName follows as a
 * secondary key except for Name itself and Random.
 */
internal fun LibrarySortOption.toEmbySort(): EmbyLibrarySort =
    when (this) {
        LibrarySortOption.Name -> EmbyLibrarySort("SortName", LibrarySortDirection.Ascending)
        LibrarySortOption.RecentlyAdded -> EmbyLibrarySort("DateCreated,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.ReleaseDate -> EmbyLibrarySort("PremiereDate,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.Year -> EmbyLibrarySort("ProductionYear,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.ImdbRating -> EmbyLibrarySort("CommunityRating,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.CriticRating -> EmbyLibrarySort("CriticRating,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.DatePlayed -> EmbyLibrarySort("DatePlayed,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.LastEpisodeAdded -> EmbyLibrarySort("DateLastContentAdded,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.PlayCount -> EmbyLibrarySort("PlayCount,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.Random -> EmbyLibrarySort("Random", LibrarySortDirection.Ascending)
        LibrarySortOption.OfficialRating -> EmbyLibrarySort("OfficialRating,SortName", LibrarySortDirection.Ascending)
    }

internal class EmbyLibraryItemsProvider(
    private val gateway: EmbyLibraryGateway,
    private val session: EmbySession,
) : LibraryItemsProvider {
    override val capabilities: LibraryQueryCapabilities = LibraryQueryCapabilities.fullLibraryItems
    override val enrichmentBatchSize: Int = 32
    /**
     * Holds filter combinations the server has been seen to ignore. Entries are only ever added,
     * so once a combination is recorded, its pages take the local-filter path for as long as this
     * provider exists.
     */
    private val ignoredServerFilterKeys = mutableSetOf<FilterFallbackKey>()
    /**
     * Every read and write of the set is synchronized on this lock, so concurrent fetchPage calls
     * see a consistent set.
     */
    private val ignoredServerFilterKeysLock = Any()

    /**
     * Identifies a filter combination; the facets are stored sorted by filterFallbackKey, so the
     * same selections in a different order give an equal key.
     */
    private data class FilterFallbackKey(
        val folderId: String,
        val filter: LibraryContentFilter,
        val facets: List<LibraryFacetSelection>,
    )

    /**
     * Fetches the first page of a folder for a home section, clamping limit to 1 through 10, so 0
     * becomes 1 and 50 becomes 10.
     */
    suspend fun fetchSection(
        folderId: String,
        folderTitle: String,
        limit: Int,
    ): LibraryPage = fetchPage(
        LibraryPageRequest(
            folderId = folderId,
            folderTitle = folderTitle,
            startIndex = 0,
            limit = limit.coerceIn(1, HOME_SECTION_LIMIT),
        ),
    )

    /**
     * One server request is made before anything else, even for a combination already known to be
     * ignored; that response is then discarded in favour of the fallback.
     */
    override suspend fun fetchPage(request: LibraryPageRequest): LibraryPage {
        val response = fetchServerPage(request)
        val rawItems = response.items.orEmpty()
        val hasServerFilter = hasServerFilters(request)
        // No key is built when the request has no filters, so unfiltered pages never touch the
        // shared set.
        val filterFallbackKey = if (hasServerFilter) filterFallbackKey(request) else null
        // The server ignored the filter if it returned items that don't match it locally.
        val serverIgnoredFilter = filterFallbackKey?.let(::isKnownIgnoredServerFilter) == true ||
            (
                hasServerFilter &&
                    rawItems.any { item ->
                        !matchesRequest(item, request)
                    }
                )
        if (serverIgnoredFilter) filterFallbackKey?.let(::markIgnoredServerFilter)
        if (!serverIgnoredFilter) {
            // Items are still filtered locally and unmappable ones dropped, so the page can hold
            // fewer than the raw count; without a server total, the total becomes startIndex plus
            // the raw size.
            val items = mapMatchingItems(rawItems, request)
            return pageFromItems(
                request = request,
                items = items,
                totalCount = response.totalRecordCount ?: (request.startIndex + rawItems.size),
            )
        }

        return fetchFilteredPage(request)
    }

    /**
     * Scans from offset 0, because server offsets count unfiltered items. Stops once startIndex
     * plus limit matches are collected, the source runs out, or five batches have been read.
     * Example: startIndex 20 and limit 10 give a target of 30 and a batch size of max(30, 36) =
     * 36.
     */
    private suspend fun fetchFilteredPage(request: LibraryPageRequest): LibraryPage {
        val targetCount = request.startIndex + request.limit
        val batchLimit = (request.limit * FILTERED_FALLBACK_LIMIT_MULTIPLIER).coerceAtLeast(FILTERED_FALLBACK_MIN_LIMIT)
        val fetchedItems = mutableListOf<LibraryItem>()
        val seenIds = mutableSetOf<String>()
        var sourceOffset = 0
        var isExhausted = false
        var fetchedBatches = 0

        while (fetchedItems.size < targetCount && !isExhausted && fetchedBatches < FILTERED_FALLBACK_MAX_BATCHES) {
            // Each batch keeps the request's filters and changes only the offset and size; local
            // matching uses the original request.
            val batchRequest = request.copy(startIndex = sourceOffset, limit = batchLimit)
            val response = fetchServerPage(batchRequest)
            val rawItems = response.items.orEmpty()
            mapMatchingItems(rawItems, request).forEach { item ->
                if (seenIds.add(item.id)) {
                    fetchedItems += item
                }
            }
            // The offset advances by the number of raw items read, not by matches, so the next
            // batch starts after everything already scanned.
            sourceOffset += rawItems.size
            fetchedBatches += 1
            val totalFetched = response.totalRecordCount ?: sourceOffset
            isExhausted = rawItems.isEmpty() || rawItems.size < batchLimit || sourceOffset >= totalFetched
        }

        // The count is exact when the scan finished or hit the batch cap; otherwise it is at least
        // one more than the target, so callers see that another page exists. Example: target 30
        // with 34 matches gives 34, and exactly 30 matches give 31.
        val totalCount = if (isExhausted || fetchedBatches >= FILTERED_FALLBACK_MAX_BATCHES) {
            fetchedItems.size
        } else {
            maxOf(fetchedItems.size, targetCount + 1)
        }
        return pageFromItems(
            request = request,
            items = fetchedItems.drop(request.startIndex).take(request.limit),
            totalCount = totalCount,
        )
    }

    private suspend fun fetchServerPage(request: LibraryPageRequest): ItemListResponse {
        return libraryCall {
            gateway.getLibraryItems(
                session = session,
                query = EmbyLibraryQueries.page(request),
            )
        }
    }

    /**
     * Raises the total to at least startIndex plus the page size: a reported total of 5 with
     * startIndex 10 and 3 items becomes 13.
     */
    private fun pageFromItems(
        request: LibraryPageRequest,
        items: List<LibraryItem>,
        totalCount: Int,
    ): LibraryPage {
        // Sorting happens after local filtering and slicing, so RecentlyAdded reordering only
        // moves items within this page.
        val sortedItems = EmbyLibraryItemMapper.sort(items, request)
        return LibraryPage(
            folderId = request.folderId,
            folderTitle = request.folderTitle,
            items = sortedItems,
            totalCount = maxOf(totalCount, request.startIndex + sortedItems.size),
            startIndex = request.startIndex,
            limit = request.limit,
        )
    }

    private fun hasServerFilters(request: LibraryPageRequest): Boolean {
        return request.filter != LibraryContentFilter.All || request.facetSelections.isNotEmpty()
    }

    private fun filterFallbackKey(request: LibraryPageRequest): FilterFallbackKey {
        return FilterFallbackKey(
            folderId = request.folderId,
            filter = request.filter,
            facets = request.facetSelections.sortedWith(
                compareBy(
                    LibraryFacetSelection::kind,
                    LibraryFacetSelection::id,
                    LibraryFacetSelection::queryValue,
                ),
            ),
        )
    }

    private fun isKnownIgnoredServerFilter(key: FilterFallbackKey): Boolean {
        synchronized(ignoredServerFilterKeysLock) {
            return key in ignoredServerFilterKeys
        }
    }

    private fun markIgnoredServerFilter(key: FilterFallbackKey) {
        synchronized(ignoredServerFilterKeysLock) {
            ignoredServerFilterKeys += key
        }
    }

    /**
     * Filtering runs on the raw DTOs before mapping, and mapping then drops entries with a blank
     * id or an Unknown or Person type.
     */
    private fun mapMatchingItems(
        rawItems: List<EmbyItem>,
        request: LibraryPageRequest,
    ): List<LibraryItem> {
        return rawItems
            .asSequence()
            .filter { item -> matchesRequest(item, request) }
            .mapNotNull { item -> EmbyLibraryItemMapper.map(item, session.serverUrl) }
            .toList()
    }

    /**
     * Requests every facet kind concurrently, each with a query built from
     * request.excluding(kind). A failed facet request gives no group instead of failing the whole
     * call, while authentication failures and cancellation still propagate.
     */
    override suspend fun fetchFilterGroups(request: LibraryFilterGroupsRequest): List<LibraryFilterGroup> = coroutineScope {
        val groupDeferred = capabilities.facetKinds.map { kind ->
            async {
                val excludedRequest = request.excluding(kind)
                val query = EmbyLibraryQueries.facet(excludedRequest) + ("UserId" to session.userId)
                val response = libraryCallOrNull {
                    gateway.getLibraryFacetItems(session, kind, query)
                } ?: return@async null

                // An option needs a trimmed id and title, and for repeated ids only the first is
                // kept.
                val options = response.items
                    .orEmpty()
                    .mapNotNull { item ->
                        val id = item.id.orEmpty().trim()
                        val title = item.name.orEmpty().trim()
                        if (id.isEmpty() || title.isEmpty()) {
                            null
                        } else {
                            // Genre options query by their title; studio options query by their
                            // id.
                            LibraryFacetSelection(
                                kind = kind,
                                id = id,
                                title = title,
                                queryValue = if (kind == LibraryFacetKind.Genre) title else id,
                            )
                        }
                    }
                    .distinctBy { option -> option.id }

                LibraryFilterGroup(
                    kind = kind,
                    options = options,
                ).takeIf { it.options.isNotEmpty() }
            }
        }

        // Results are awaited in facetKinds order, so group order follows the capabilities list.
        groupDeferred
            .mapNotNull { deferred -> deferred.await() }
    }

    /**
     * Null means the item gained nothing new, because enrichItems returns only changed items.
     */
    override suspend fun enrichItem(item: LibraryItem): LibraryItem? {
        return enrichItems(listOf(item)).firstOrNull()
    }

    /**
     * Returns only items that changed, in first-seen order and one per id; blank ids are dropped,
     * and input with no usable ids makes no calls.
     */
    override suspend fun enrichItems(items: List<LibraryItem>): List<LibraryItem> {
        val uniqueItems = items
            .filter { item -> item.id.isNotBlank() }
            .distinctBy(LibraryItem::id)
        if (uniqueItems.isEmpty()) return emptyList()

        val detailsById = mutableMapOf<String, EmbyItemDetail>()
        // Items that already have every field skip the detail fetch, and because they already have
        // a badge they also skip the series sample.
        val detailItems = uniqueItems.filter { item -> item.needsDetailEnrichment() }
        detailItems.chunked(MAX_EMBY_ITEM_BATCH_SIZE).forEach { batch ->
            val batchIds = batch.map(LibraryItem::id)
            // A failed batch call becomes an empty map, which sends all of its ids to the
            // single-item fallback below.
            val batchDetails = libraryCallOrNull {
                gateway.fetchItemDetailsByIds(
                    session = session,
                    itemIds = batchIds,
                    fields = "ProductionYear,Genres,GenreItems,Studios,RecursiveItemCount,ChildCount,CommunityRating,MediaStreams,MediaSources",
                )
            }.orEmpty()
            detailsById += batchDetails
            // Ids the batch did not return are fetched one by one, four at a time, each group
            // finishing before the next starts; a failure only leaves that id without detail.
            val missingIds = batchIds.filterNot(detailsById::containsKey)
            missingIds
                .chunked(SINGLE_ITEM_FALLBACK_CONCURRENCY)
                .forEach { fallbackIds ->
                    coroutineScope {
                        fallbackIds.map { id ->
                            async {
                                id to libraryCallOrNull {
                                    gateway.getLibraryItemDetail(session, id)
                                }
                            }
                        }.awaitAll().forEach { (id, detail) ->
                            if (detail != null) detailsById[id] = detail
                        }
                    }
                }
        }

        val enriched = mutableListOf<LibraryItem>()
        uniqueItems.forEach { item ->
            val detailEnriched = EmbyLibraryItemMapper.enrich(
                item = item,
                detail = detailsById[item.id],
                seriesSample = null,
            ) ?: item
            // A series with no badge after the detail step costs one extra sample request, made
            // one item at a time. The second enrich applies only that sample, and the result is
            // kept only if it differs from the original input item.
            val sample = detailEnriched.takeIf { candidate ->
                candidate.kind == LibraryMediaKind.Series &&
                    candidate.qualityBadge == null
            }?.let {
                libraryCallOrNull {
                    gateway.getLibrarySeriesSample(session, detailEnriched.id)
                }
            }
            (EmbyLibraryItemMapper.enrich(detailEnriched, detail = null, seriesSample = sample) ?: detailEnriched)
                .takeIf { candidate -> candidate != item }
                ?.let(enriched::add)
        }
        return enriched
    }

    /**
     * Cancellation and an existing LibraryProviderFailure pass through unchanged, so nested calls
     * are not wrapped twice. Session expiry becomes Authentication, HTTP errors keep their status
     * code, and anything else becomes Transport. The Throwable branch must stay last, or it would
     * catch the earlier cases.
     */
    private suspend fun <T> libraryCall(
        block: suspend () -> T,
    ): T {
        return try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: SessionExpiredException) {
            throw LibraryProviderFailure.Authentication(error)
        } catch (error: EmbyHttpException) {
            throw LibraryProviderFailure.Http(error.statusCode, error)
        } catch (error: LibraryProviderFailure) {
            throw error
        } catch (error: Throwable) {
            throw LibraryProviderFailure.Transport(error)
        }
    }

    /**
     * Used for optional data: authentication failures and cancellation propagate, while HTTP and
     * transport failures become null so the caller can continue with partial results.
     */
    private suspend fun <T> libraryCallOrNull(
        block: suspend () -> T,
    ): T? {
        return try {
            libraryCall(block)
        } catch (error: CancellationException) {
            throw error
        } catch (error: LibraryProviderFailure.Authentication) {
            throw error
        } catch (error: Error) {
            throw error
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * An item must pass the watch-state filter and every facet selection; with no facets the all
     * check is true, so only the state matters.
     */
    private fun matchesRequest(
        item: EmbyItem,
        request: LibraryPageRequest,
    ): Boolean {
        val matchesState = when (request.filter) {
            LibraryContentFilter.All -> true
            LibraryContentFilter.Unwatched -> {
                val userData = item.userData
                // A series counts as unwatched when its unplayed count is positive; any other item
                // only when played is explicitly false.
                if (item.type.equals("Series", ignoreCase = true)) {
                    (userData?.unplayedItemCount ?: 0) > 0
                } else {
                    userData?.played == false
                }
            }
            // Resumable needs a positive playback position or a positive played percentage;
            // missing userData fails both checks.
            LibraryContentFilter.Resumable -> {
                val userData = item.userData
                (userData?.playbackPositionTicks ?: 0L) > 0L || (userData?.playedPercentage ?: 0.0) > 0.0
            }
        }
        if (!matchesState) return false

        return request.facetSelections.all { selection ->
            when (selection.kind) {
                // A genre matches by name against the selection's title or queryValue, or by genre
                // item id.
                LibraryFacetKind.Genre -> {
                    val genres = item.genres.orEmpty()
                    val genreIds = item.genreItems.orEmpty().mapNotNull(NamedItem::id)
                    genres.contains(selection.title) ||
                        genres.contains(selection.queryValue) ||
                        selection.id in genreIds
                }

                // A studio matches by name against the selection's title or queryValue, or by
                // studio id.
                LibraryFacetKind.Studio -> {
                    val studios = item.studios.orEmpty()
                    val studioNames = studios.mapNotNull(NamedItem::name)
                    val studioIds = studios.mapNotNull(NamedItem::id)
                    studioNames.contains(selection.title) ||
                        studioNames.contains(selection.queryValue) ||
                        selection.id in studioIds
                }
            }
        }
    }

    /**
     * Home sections hold at most 10 items, and single-item detail fallbacks run 4 at a time.
     * Filtered fallback batches are three times the limit but at least 36, with at most 5 batches.
     */
    private companion object {
        const val HOME_SECTION_LIMIT: Int = 10
        const val SINGLE_ITEM_FALLBACK_CONCURRENCY: Int = 4
        const val FILTERED_FALLBACK_LIMIT_MULTIPLIER: Int = 3
        const val FILTERED_FALLBACK_MIN_LIMIT: Int = 36
        const val FILTERED_FALLBACK_MAX_BATCHES: Int = 5
    }
}
