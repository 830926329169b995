/*
 * Checks the health of the endpoints of recently used servers and writes the results back onto
 * their addresses. refresh puts the current server first and tries each server's active address
 * before its other addresses. It skips the session's own endpoint and any duplicates, and reuses
 * cached statuses younger than the TTL. At most requestBudget stale endpoints are sent to
 * runProbes, which checks them in parallel lanes. The cache, the last-refresh time and a
 * generation counter persist across calls, and cancel bumps that counter so a refresh in flight
 * returns null.
 */
package com.quanebex.visink.core.account

import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Refreshes account endpoint health. */
class AccountHealthRefreshCoordinator(
    private val policy: AccountHealthRefreshPolicy = AccountHealthRefreshPolicy(),
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * refresh copies this before probing and compares it afterwards, so a cancel during probing
     * discards that refresh's results.
     */
    private var generation = 0L
    private var lastRefreshAtMillis: Long? = null
    /**
     * Keyed by normalized endpoint and stamped with the completion time of the refresh that probed
     * it.
     */
    private val cache = mutableMapOf<String, CacheEntry>()

    fun cancel() {
        generation += 1
    }

    suspend fun refresh(
        recents: List<RecentServer>,
        sessionIdentity: ProviderSessionIdentity?,
        checker: AccountHealthChecker,
    ): AccountHealthRefreshResult? {
        // Returns the list unchanged and leaves lastRefreshAtMillis alone.
        if (recents.isEmpty() || policy.requestBudget == 0) {
            return AccountHealthRefreshResult(recents, probeCount = 0)
        }
        val now = nowMillis()
        // Throttles whole refreshes: within ttlMillis of the last completed one, nothing is probed
        // or refreshed from cache.
        lastRefreshAtMillis?.let { lastRefresh ->
            if (now - lastRefresh < policy.ttlMillis) {
                return AccountHealthRefreshResult(recents, probeCount = 0)
            }
        }
        val refreshGeneration = generation
        val currentServerEndpoint = sessionIdentity?.serverUrl?.let(::normalizedAccountEndpoint)
        val currentServerId = AccountFlowState
            .makeServerGroups(recents, sessionIdentity)
            .firstOrNull { group -> group.isCurrent }
            ?.id
        // For example, recents [A, B, C] with C current become [C, A, B], so C's addresses claim
        // the budget first. Without a current group, or if its id isn't in recents, the order
        // stays.
        val orderedServers = currentServerId?.let { id ->
            recents.firstOrNull { server -> server.id == id }
                ?.let { current -> listOf(current) + recents.filterNot { server -> server.id == id } }
        } ?: recents

        val seen = linkedSetOf<String>()
        val knownStatuses = mutableMapOf<String, AccountHealthStatus>()
        val probes = mutableListOf<String>()

        for (server in orderedServers) {
            val prioritized = server.addresses.filter { it.id == server.activeAddressId } +
                server.addresses.filterNot { it.id == server.activeAddressId }
            for (address in prioritized) {
                val endpoint = normalizedAccountEndpoint(address.url) ?: continue
                // seen.add returns false for an endpoint already met under any server, so each
                // endpoint is counted once.
                if (endpoint == currentServerEndpoint || !seen.add(endpoint)) continue
                val cached = cache[endpoint]
                if (cached != null && now - cached.checkedAt < policy.ttlMillis) {
                    knownStatuses[endpoint] = cached.status
                } else if (probes.size < policy.requestBudget) {
                    probes += endpoint
                }
            }
        }

        val probeResults = runProbes(probes, checker, policy.concurrency)
        if (generation != refreshGeneration) return null

        val completedAt = nowMillis()
        // Set only by refreshes that finish uncancelled.
        lastRefreshAtMillis = completedAt
        probeResults.forEach { (endpoint, status) ->
            knownStatuses[endpoint] = status
            cache[endpoint] = CacheEntry(status, completedAt)
        }
        if (knownStatuses.isEmpty()) {
            return AccountHealthRefreshResult(recents, probeCount = probes.size)
        }

        val refreshed = recents.map { server ->
            server.copy(addresses = server.addresses.map { address ->
                val endpoint = normalizedAccountEndpoint(address.url)
                // Addresses with an unnormalizable or unresolved endpoint keep their previous
                // lastOK and lastPingMs.
                val status = endpoint?.let(knownStatuses::get)
                if (status == null) {
                    address
                } else {
                    address.copy(
                        lastOK = status.isReachable,
                        lastPingMs = status.latencyMs,
                    )
                }
            })
        }
        return AccountHealthRefreshResult(refreshed, probeCount = probes.size)
    }

    private suspend fun runProbes(
        probes: List<String>,
        checker: AccountHealthChecker,
        concurrency: Int,
    ): List<Pair<String, AccountHealthStatus>> = coroutineScope {
        // For example, concurrency 2 and 5 probes gives lane 0 indices 0, 2, 4 and lane 1 indices
        // 1, 3. Results come back grouped by lane, not in probe order. Zero or negative
        // concurrency checks nothing.
        val lanes = minOf(concurrency, probes.size)
        if (lanes == 0) return@coroutineScope emptyList()
        // Each lane checks every lanes-th probe, starting at its own index.
        (0 until lanes).map { lane ->
            async {
                buildList {
                    var index = lane
                    while (index < probes.size) {
                        val endpoint = probes[index]
                        // An exception here fails the coroutineScope, cancels the other lanes and
                        // propagates out of refresh.
                        add(endpoint to checker.check(endpoint))
                        index += lanes
                    }
                }
            }
        }.flatMap { deferred -> deferred.await() }
    }

    private data class CacheEntry(
        val status: AccountHealthStatus,
        val checkedAt: Long,
    )
}
