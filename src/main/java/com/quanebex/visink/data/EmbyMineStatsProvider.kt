/*
 * Builds the user's mine stats from Emby data by running three independent fetches concurrently
 * and combining their results into one MineStats. Recent runtime and monthly favorites page
 * through user items through the gateway. Each stops at the first item older than a boundary taken
 * from the injected clock, so it counts correctly only when the query returns items newest first.
 * Total favorites come from the shared favorite type counts helper.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.mine.MineFavoriteCounts
import com.quanebex.visink.core.mine.MineRecentCounts
import com.quanebex.visink.core.mine.MineStats
import com.quanebex.visink.core.mine.MineStatsProvider
import java.time.Clock
import java.time.ZoneId
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Computes mine stats (recent runtime, monthly favorites, total favorites)
 * from real Emby data.  The three features are fetched concurrently.
 */
class EmbyMineStatsProvider(
    private val gateway: EmbyMineGateway,
    private val session: EmbySession,
    private val clock: Clock = Clock.systemUTC(),
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val favoriteTypeCounts: EmbyMineFavoriteTypeCounts =
        EmbyMineFavoriteTypeCounts(gateway, session),
) : MineStatsProvider {

    /**
     * coroutineScope waits for all three children, and if any one fails it cancels the others and
     * rethrows the failure.
     */
    override suspend fun fetchStats(): MineStats = coroutineScope {
        val recentDeferred = async { fetchRecentRuntimeMinutes() }
        val monthlyDeferred = async { fetchMonthlyFavoriteCounts() }
        val totalDeferred = async { fetchFavoriteCounts() }
        MineStats(
            recentRuntimeMinutes = recentDeferred.await(),
            monthlyAdded = monthlyDeferred.await(),
            favorites = totalDeferred.await(),
        )
    }

    // ------------------------------------------------------------------
    // Recent runtime  (last 7 days, at most 2 pages of 99 rows)
    // ------------------------------------------------------------------

    internal suspend fun fetchRecentRuntimeMinutes(): Int {
        // 7 days in seconds
        val threshold = clock.instant().minusSeconds(604_800L)
        // Ticks accumulate as Long because a single 90-minute item is already 54,000,000,000
        // ticks, far beyond Int range.
        var totalTicks = 0L
        var offset = 0
        var pages = 0
        var reachedBound = false

        // The loop also ends on an empty page, a short page, or once the offset reaches the
        // server's total.
        while (pages < RUNTIME_MAX_BATCHES && !reachedBound) {
            val response = gateway.fetchMineUserItems(
                session,
                EmbyMineQueries.recentRuntime(offset, USER_ITEMS_PAGE_SIZE),
            )
            val items = response.items.orEmpty()
            if (items.isEmpty()) break
            pages += 1
            for (item in items) {
                val lastPlayedInstant = parseInstant(item.userData?.lastPlayedDate)
                // Items with no parseable last-played date are skipped and do not end the scan.
                if (lastPlayedInstant == null) continue
                if (lastPlayedInstant < threshold) {
                    reachedBound = true
                    break
                }
                totalTicks += item.runTimeTicks ?: 0L
            }
            offset += items.size
            // When the server omits the total, using the offset makes the check below stop after
            // this page.
            val total = response.totalRecordCount ?: offset
            if (items.size < USER_ITEMS_PAGE_SIZE || offset >= total) break
        }
        // 600,000,000 ticks (100 ns each) per minute
        return (totalTicks / TICKS_PER_MINUTE).coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    // ------------------------------------------------------------------
    // Monthly favorites  (first day of current month, at most 200 items)
    // ------------------------------------------------------------------

    internal suspend fun fetchMonthlyFavoriteCounts(): MineRecentCounts {
        // The boundary is midnight on the 1st in zoneId, so an instant on the 17th at 10:00 local
        // time maps to the 1st at 00:00 in that zone.
        val monthStart = clock.instant()
            .atZone(zoneId).withDayOfMonth(1).toLocalDate().atStartOfDay(zoneId).toInstant()
        var totalRecords = 0
        var movies = 0
        var series = 0
        var episodes = 0
        var offset = 0
        var reachedBound = false
        // totalRecords is still zero here, so the first page asks for the smaller of the page size
        // and the whole limit.
        var pageSize = minOf(USER_ITEMS_PAGE_SIZE, MONTHLY_FAVORITE_LIMIT - totalRecords)

        while (!reachedBound && totalRecords < MONTHLY_FAVORITE_LIMIT) {
            val response = gateway.fetchMineUserItems(
                session,
                EmbyMineQueries.monthlyFavorites(offset, pageSize),
            )
            val items = response.items.orEmpty()
            if (items.isEmpty()) break
            for (item in items) {
                // dateLastSaved is preferred and dateCreated is the fallback, and an item with
                // neither is counted without stopping the scan.
                val timestamp = parseInstant(item.dateLastSaved) ?: parseInstant(item.dateCreated)
                if (timestamp != null && timestamp < monthStart) {
                    reachedBound = true
                    break
                }
                // Other types are not counted, but they still advance the offset below.
                when (item.type?.lowercase()) {
                    "movie" -> { movies++; totalRecords++ }
                    "series" -> { series++; totalRecords++ }
                    "episode" -> { episodes++; totalRecords++ }
                }
                // This exits only the inner loop, and the outer loop's condition then ends paging.
                if (totalRecords >= MONTHLY_FAVORITE_LIMIT) break
            }
            offset += items.size
            val total = response.totalRecordCount ?: offset
            // A short page is measured against the size just requested, which can be smaller than
            // USER_ITEMS_PAGE_SIZE.
            if (items.size < pageSize || offset >= total) break
            // The next request shrinks to the remaining budget, so with a limit of 200 and 150
            // already counted it asks for at most 50.
            pageSize = minOf(USER_ITEMS_PAGE_SIZE, MONTHLY_FAVORITE_LIMIT - totalRecords)
        }

        return MineRecentCounts(
            all = totalRecords,
            movies = movies,
            series = series,
            episodes = episodes,
        )
    }

    // ------------------------------------------------------------------
    // Total favorites
    // ------------------------------------------------------------------

    internal suspend fun fetchFavoriteCounts(): MineFavoriteCounts {
        val counts = favoriteTypeCounts.get()
        // The total adds only movies and series, whatever else the helper returns.
        return MineFavoriteCounts(
            total = counts.movies + counts.series,
            movies = counts.movies,
            series = counts.series,
        )
    }
}
