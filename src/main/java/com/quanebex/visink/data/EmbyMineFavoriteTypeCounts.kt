/*
 * Gives favorite totals for movies, series and episodes, fetched at most once per instance under a
 * mutex and then reused. The combined gateway call is tried first. Ordinary exceptions or an
 * unusable result switch to three concurrent per-type queries. Cancellation, session expiry and
 * errors propagate instead.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.mine.MineRecentCounts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Movie, series and episode favorite totals, fetched once and cached; falls back to
 * per-type counts when the combined counts are unavailable.
 */
class EmbyMineFavoriteTypeCounts internal constructor(
    private val gateway: EmbyMineGateway,
    private val session: EmbySession,
) {
    /**
     * Set only after a successful fetch, so a thrown failure leaves it null and the next call
     * retries.
     */
    private var cached: MineRecentCounts? = null
    private val lock = Mutex()

    suspend fun get(): MineRecentCounts {
        // Holding the lock through the fetch makes concurrent callers wait for one request rather
        // than each fetching.
        lock.withLock {
            cached?.let { return it }
            val fetched = fetch()
            cached = fetched
            return fetched
        }
    }

    private suspend fun fetch(): MineRecentCounts {
        val counts = try {
            gateway.fetchMineFavoriteCounts(session)
        } catch (cause: CancellationException) {
            throw cause
        } catch (session: SessionExpiredException) {
            throw session
        } catch (cause: Error) {
            throw cause
        } catch (_: Exception) {
            null
        }
        // A null conversion result sends control to the per-type path.
        counts?.toMineRecentCountsOrNull()?.let { return it }

        return fetchLegacyCounts()
    }

    private suspend fun fetchLegacyCounts(): MineRecentCounts = coroutineScope {
        val movieDeferred = async { count("Movie") }
        val seriesDeferred = async { count("Series") }
        val episodeDeferred = async { count("Episode") }
        val movies = movieDeferred.await()
        val series = seriesDeferred.await()
        val episodes = episodeDeferred.await()
        // The total is the sum: 3 movies, 2 series and 10 episodes give 15.
        MineRecentCounts(movies + series + episodes, movies, series, episodes)
    }

    private suspend fun count(types: String): Int {
        val response = gateway.fetchMineUserItems(session, EmbyMineQueries.favoriteCount(types))
        // Uses the returned item count when no total is reported.
        return response.totalRecordCount ?: response.items.orEmpty().size
    }
}
