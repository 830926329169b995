/*
 * Runs text searches and recommendation lookups against Emby servers through a gateway and turns
 * the returned items into SearchResultItem values. search starts one coroutine per server, and
 * each one goes through searchServer, executeSearch and resolveSession. Each server's page, or its
 * exception, becomes a SearchServerOutcome, and the outcomes are merged into one SearchSnapshot
 * with per-server statistics. The context's sessionCache is shared across calls. When a call fails
 * as unauthorized, the cached session for that URL and username is removed and the call is retried
 * once with forced reauthentication.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.search.SearchItemsProvider
import com.quanebex.visink.core.search.SearchMediaKind
import com.quanebex.visink.core.search.SearchQueryScope
import com.quanebex.visink.core.search.SearchRecommendationsProvider
import com.quanebex.visink.core.search.SearchRequest
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerConnectionInfo
import com.quanebex.visink.core.search.SearchSnapshot
import com.quanebex.visink.core.search.SearchSortOption
import com.quanebex.visink.core.search.mergeAndSortServerResults
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

/**
 * Implements both search and recommendations over the same session and credential machinery held
 * by context.
 */
internal class EmbySearchItemsProvider(
    private val context: EmbySearchProviderContext,
) : SearchItemsProvider, SearchRecommendationsProvider {

    override suspend fun search(request: SearchRequest): SearchSnapshot {
        // A blank query contacts no server and returns an empty snapshot with no per-server maps
        // filled.
        if (request.query.isBlank()) {
            return SearchSnapshot(query = request.query, sort = request.sort, results = emptyList())
        }
        // searchServer turns every non-cancellation failure into an outcome, so awaitAll yields
        // one outcome per requested server, in request order. supervisorScope keeps any child
        // failure from cancelling its siblings.
        val outcomes = supervisorScope {
            request.servers
                .map { server ->
                    async {
                        searchServer(
                            server = server,
                            query = request.query,
                            scope = request.scope,
                            sort = request.sort,
                            limit = request.limitPerServer,
                        )
                    }
                }
                .awaitAll()
        }
        // The per-server maps are keyed by role, so if two servers share a role the later one
        // wins. failedServers lists both authentication and request failures, and
        // authRequiredServers lists only the former.
        return SearchSnapshot(
            query = request.query,
            sort = request.sort,
            results = mergeAndSortServerResults(
                perServer = outcomes.map { it.items },
                sort = request.sort,
            ),
            serverDisplayNames = outcomes.associate { it.server.role to it.server.displayName },
            serverMatchCounts = outcomes.associate { it.server.role to it.totalCount },
            serverLatencyMs = outcomes.mapNotNull { outcome ->
                outcome.latencyMs?.let { outcome.server.role to it }
            }.toMap(),
            failedServers = outcomes.filter { it.failure != null }.map { it.server.role },
            authRequiredServers = outcomes
                .filter { it.failure == SearchServerFailure.Authentication }
                .map { it.server.role },
            truncatedServers = outcomes.filter { it.isTruncated }.map { it.server.role },
            activeServers = request.servers.map { it.role },
        )
    }

    override suspend fun recommendations(
        servers: List<SearchServerConnectionInfo>,
        limit: Int,
    ): List<SearchResultItem> {
        // Clamps the caller's limit into 1..MAX_PAGE_LIMIT, for example 0 becomes 1 and 500
        // becomes 99.
        val boundedLimit = limit.coerceIn(1, MAX_PAGE_LIMIT)
        // The first server that yields any recommendations wins.
        servers.forEach { server ->
            val items = try {
                // Cancellation is rethrown so the coroutine can stop. Any other failure on this
                // server yields an empty list, and the loop moves on to the next server.
                recommendationsFromServer(server, boundedLimit, forceReauthentication = false)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Throwable) {
                // Only an unauthorized failure earns one retry after the cached session is
                // dropped. A failure on the retry also falls through to an empty list.
                if (failure.isUnauthorized()) {
                    context.sessionCache.remove(server.serverUrl, server.username)
                    try {
                        recommendationsFromServer(server, boundedLimit, forceReauthentication = true)
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (_: Throwable) {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }
            // Items that fail conversion are dropped before this check. A server returning only
            // unconvertible items therefore counts as empty, and the next server is tried.
            if (items.isNotEmpty()) return items.take(boundedLimit)
        }
        return emptyList()
    }

    private suspend fun recommendationsFromServer(
        server: SearchServerConnectionInfo,
        limit: Int,
        forceReauthentication: Boolean,
    ): List<SearchResultItem> {
        val session = resolveSession(server, forceReauthentication)
        return context.gateway
            .fetchRecommendationsPage(session, limit)
            .items
            .mapNotNull { item -> item.toSearchResultItem(server) }
    }

    /**
     * Returns a success or failure outcome rather than throwing, except for cancellation. Latency
     * is measured from startedAt, taken before the first attempt, so a retried search reports the
     * time of both attempts.
     */
    internal suspend fun searchServer(
        server: SearchServerConnectionInfo,
        query: String,
        scope: SearchQueryScope,
        sort: SearchSortOption,
        limit: Int,
    ): SearchServerOutcome {
        val startedAt = System.nanoTime()
        try {
            return executeSearch(server, query, scope, sort, limit, forceReauthentication = false)
                .toOutcome(server, startedAt)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            // A non-authorization failure is reported at once without a retry.
            if (!failure.isUnauthorized()) return failure.toOutcome(server)
            // Drop the stale session and retry once with a fresh login.
            context.sessionCache.remove(server.serverUrl, server.username)
        }
        // Reached only after an unauthorized first attempt. The forced reauthentication skips the
        // session stored with the credentials.
        return try {
            executeSearch(server, query, scope, sort, limit, forceReauthentication = true)
                .toOutcome(server, startedAt)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            failure.toOutcome(server)
        }
    }

    private suspend fun executeSearch(
        server: SearchServerConnectionInfo,
        query: String,
        scope: SearchQueryScope,
        sort: SearchSortOption,
        limit: Int,
        forceReauthentication: Boolean,
    ): EmbySearchPage {
        // The limit is clamped here as well, so a direct call to searchServer with an out-of-range
        // limit still sends 1..99.
        val session = resolveSession(server, forceReauthentication)
        return context.gateway.fetchSearchPage(
            session = session,
            query = query,
            scope = scope,
            sort = sort,
            limit = limit.coerceIn(1, MAX_PAGE_LIMIT),
        )
    }

    /**
     * Throws MissingSearchCredentialsException in three cases: the server has no credential
     * reference or one from another provider, the resolver finds nothing, or a login is needed but
     * the password is null or empty.
     */
    private suspend fun resolveSession(
        server: SearchServerConnectionInfo,
        forceReauthentication: Boolean,
    ): EmbySession {
        val reference = server.credentialReference
            ?.takeIf { it.providerId == EMBY_PROVIDER_ID }
            ?: throw MissingSearchCredentialsException(server.displayName)
        val material = context.credentialResolver.resolveCredentials(reference)
            ?: throw MissingSearchCredentialsException(server.displayName)
        // Matching trims both usernames and ignores case, so " Alice" matches "alice". A matching
        // session is also written into the cache for this URL and username.
        if (!forceReauthentication) {
            // Reuse the stored session only when it belongs to the same user.
            material.currentSession
                ?.takeIf { it.username.trim().equals(server.username.trim(), ignoreCase = true) }
                ?.let {
                    context.sessionCache.store(it, server.serverUrl, server.username)
                    return it
                }
        }
        val password = material.password
            ?.takeIf { it.isNotEmpty() }
            ?: throw MissingSearchCredentialsException(server.displayName)
        // The login lambda is handed to the session cache under this URL and username. On the
        // forced path, the callers have already removed that entry.
        return context.sessionCache.session(server.serverUrl, server.username) {
            // persistsReauthentication selects the persistent authenticator call, and otherwise
            // the ephemeral one.
            if (material.persistsReauthentication) {
                context.authenticator.authenticate(listOf(server.serverUrl), server.username, password)
            } else {
                context.authenticator.authenticateEphemeral(listOf(server.serverUrl), server.username, password)
            }
        }.also { session ->
            if (forceReauthentication) {
                // After a forced login, the new session is stored explicitly under the same key.
                context.sessionCache.store(session, server.serverUrl, server.username)
            }
        }
    }

    /**
     * Converts a fetched page into a successful outcome. Items that cannot be mapped are dropped.
     */
    private fun EmbySearchPage.toOutcome(
        server: SearchServerConnectionInfo,
        startedAt: Long,
    ): SearchServerOutcome {
        val mapped = items.mapNotNull { it.toSearchResultItem(server) }
        // totalCount takes the larger of the mapped count and the server's reported total, so a
        // reported 0 with 3 mapped items gives 3. Latency is nanoseconds divided by 1,000,000, so
        // 2,500,000 ns gives 2 ms, clamped to the Int range.
        return SearchServerOutcome(
            server = server,
            items = mapped,
            totalCount = maxOf(mapped.size, totalRecordCount),
            isTruncated = isTruncated,
            latencyMs = ((System.nanoTime() - startedAt) / 1_000_000L)
                .coerceIn(0L, Int.MAX_VALUE.toLong())
                .toInt(),
            failure = null,
        )
    }

    /**
     * latencyMs is null here, so failed servers are absent from serverLatencyMs in the snapshot.
     */
    private fun Throwable.toOutcome(server: SearchServerConnectionInfo): SearchServerOutcome =
        SearchServerOutcome(
            server = server,
            items = emptyList(),
            totalCount = 0,
            isTruncated = false,
            latencyMs = null,
            failure = if (isAuthenticationFailure()) {
                SearchServerFailure.Authentication
            } else {
                SearchServerFailure.Request
            },
        )

    /**
     * Returns null for an item with a missing or blank id, an unsupported type, or an episode
     * without a series id. Callers drop these through mapNotNull.
     */
    private fun EmbyItem.toSearchResultItem(
        server: SearchServerConnectionInfo,
    ): SearchResultItem? {
        val rawId = id?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val seriesId = seriesId?.trim()?.takeIf { it.isNotEmpty() }
        // Episodes are shown as their parent series.
        val itemKind = when {
            type.equals("Person", ignoreCase = true) -> SearchMediaKind.Person
            type.equals("Series", ignoreCase = true) -> SearchMediaKind.Series
            type.equals("Movie", ignoreCase = true) -> SearchMediaKind.Movie
            // An episode is presented as its parent series, so it can only map when seriesId is
            // present.
            type.equals("Episode", ignoreCase = true) -> if (seriesId == null) return null else SearchMediaKind.Series
            else -> return null
        }
        val artworkId = when {
            // For episodes, the artwork and sourceItemId point at the series rather than the
            // episode.
            type.equals("Episode", ignoreCase = true) -> seriesId ?: return null
            else -> rawId
        }
        val displayName = when {
            // An episode prefers the series name, then its own name, then a fixed placeholder.
            // Other kinds use their name, with a separate placeholder for people.
            type.equals("Episode", ignoreCase = true) ->
                seriesName?.trim()?.takeIf { it.isNotEmpty() }
                    ?: name?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "Untitled"
            else -> name?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (itemKind == SearchMediaKind.Person) "未知人物" else "Untitled"
        }
        val quality = searchTechnicalBadge()
        // Locale.US keeps a dot as the decimal separator, so 8.46 becomes "8.5" on any device.
        val rating = communityRating?.let { "%.1f".format(Locale.US, it) }
        val year = productionYear?.toString() ?: "未知年份"
        // Null parts are dropped before joining with " · ". The episode count appears only when it
        // is positive, so year 2019, count 10, rating "8.5" and no quality badge give four parts.
        val subtitle = when (itemKind) {
                SearchMediaKind.Person -> "演员 · ${server.displayName}"
                SearchMediaKind.Series -> listOfNotNull(
                    year,
                    "剧集",
                    recursiveItemCount?.takeIf { it > 0 }?.let { "$it 集" },
                    rating,
                    quality,
                ).joinToString(" · ")
                SearchMediaKind.Movie -> listOfNotNull(
                    year,
                    "电影",
                    rating,
                    quality,
                ).joinToString(" · ")
            }
        // Prefixing the id with the server role keeps the same Emby id from two servers distinct.
        return SearchResultItem(
            id = "${server.role.value}-$rawId",
            sourceItemId = artworkId,
            title = displayName,
            subtitle = subtitle,
            metaPrimary = quality,
            artwork = EmbyArtworkResolver.resolve(
                serverUrl = server.serverUrl,
                itemId = artworkId,
                kind = ArtworkKind.Primary,
                tag = if (artworkId == rawId) {
                    // When the artwork id is the item's own id, its primary tag is used.
                    // Otherwise, for an episode shown as its series, the series tag is preferred
                    // before falling back to the item's tags.
                    primaryImageTag ?: imageTags?.primary
                } else {
                    seriesPrimaryImageTag ?: primaryImageTag ?: imageTags?.primary
                },
                maxWidth = 600,
                quality = 90,
            ),
            server = server.role,
            serverDisplayName = server.displayName,
            year = productionYear,
            mediaKind = itemKind,
            seriesId = seriesId,
        )
    }

    companion object {
        /**
         * Upper bound for page sizes sent to the gateway in both search and recommendations.
         */
        const val MAX_PAGE_LIMIT = 99
    }
}
