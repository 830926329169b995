/*
 * Re-checks every address of each recent server with the injected checker and returns the list in
 * its original order, with reachability and latency updated. If the list is empty or the budget
 * object refuses, the input comes back unchanged. Up to four coroutines split the list by stride,
 * each filling its own map keyed by recent id. The maps are merged once all workers finish.
 * Cancellation is checked before each recent and each address.
 */
package com.quanebex.visink.core.login

import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class LoginRecentHealthRefresher(
    private val checker: suspend (String) -> Pair<Boolean, Int?>,
) {
    suspend fun refresh(recents: List<RecentServer>): List<RecentServer> {
        if (recents.isEmpty() || !LoginRecentHealthRefreshBudget.allowsRefresh(recents)) {
            return recents
        }
        // With 10 recents, the four workers take indices 0,4,8 / 1,5,9 / 2,6 / 3,7; with 2
        // recents, only two workers start.
        val workerCount = minOf(4, recents.size)
        val refreshedById = coroutineScope {
            // Each worker handles every workerCount-th recent, starting at its own index.
            (0 until workerCount).map { worker ->
                async {
                    val refreshed = LinkedHashMap<String, List<RecentServerAddress>>()
                    var index = worker
                    while (index < recents.size) {
                        currentCoroutineContext().ensureActive()
                        val recent = recents[index]
                        val refreshedAddresses = recent.addresses.map { address ->
                            currentCoroutineContext().ensureActive()
                            // A checker exception fails the scope, which cancels the other workers
                            // and makes refresh throw.
                            val (reachable, latencyMs) = checker(address.url)
                            address.copy(lastOK = reachable, lastPingMs = latencyMs)
                        }
                        refreshed.put(recent.id, refreshedAddresses)
                        index += workerCount
                    }
                    refreshed
                }
            }.awaitAll().fold(LinkedHashMap<String, List<RecentServerAddress>>()) { target, partial ->
                target.putAll(partial)
                target
            }
        }
        return recents.map { recent ->
            refreshedById[recent.id]?.let { addresses -> recent.copy(addresses = addresses) } ?: recent
        }
    }
}
