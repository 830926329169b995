/*
 * Decides whether a saved search server can be used at once or needs user confirmation, and signs
 * in once it is confirmed. planAccess returns Ready when the current session already matches the
 * server, and Unavailable when the server or its address cannot be resolved. Otherwise it stores
 * the server's URLs and last credentials under a random request id and asks for confirmation.
 * activate or cancel then removes that entry under the mutex, so each request is acted on at most
 * once.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderSessionStore
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import com.quanebex.visink.core.provider.RecentServersGateway
import com.quanebex.visink.core.provider.ServerEndpointIdentity
import com.quanebex.visink.core.search.SearchServerAccessCoordinator
import com.quanebex.visink.core.search.SearchServerAccessPlan
import com.quanebex.visink.core.search.SearchServerAccessRequest
import com.quanebex.visink.core.search.SearchServerActivationOutcome
import com.quanebex.visink.core.search.SearchServerId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

class EmbySearchServerAccessCoordinator(
    private val recentServers: RecentServersGateway,
    private val sessionStore: ProviderSessionStore<EmbySession>,
    private val authenticator: LoginAuthenticator,
) : SearchServerAccessCoordinator {
    private data class PendingAccess(
        val urls: List<String>,
        val username: String,
        val password: String,
    )

    private val pendingMutex = Mutex()
    /**
     * Shared by all three methods and only read or changed while holding pendingMutex.
     */
    private val pendingById = mutableMapOf<String, PendingAccess>()

    override suspend fun planAccess(
        serverId: SearchServerId,
        displayName: String,
    ): SearchServerAccessPlan {
        /**
         * First Ready path: the saved server id equals the id derived from the current session.
         */
        val currentSession = sessionStore.loadCurrentSession()
        if (
            currentSession != null &&
            serverId.value ==
            EmbySavedSearchServerCatalogProvider.currentSessionServerId(currentSession)
        ) {
            return SearchServerAccessPlan.Ready
        }
        /**
         * Server ids are matched by exact string comparison; if none matches, there is nothing to
         * plan.
         */
        val server = recentServers.load().firstOrNull { it.id == serverId.value }
            ?: return SearchServerAccessPlan.Unavailable
        val address = server.activeAddress()
            ?: return SearchServerAccessPlan.Unavailable
        /**
         * An address that cannot be normalized counts as unavailable instead of letting the error
         * escape.
         */
        val normalizedAddress = runCatching { EmbyApiClient.normalizeServerUrl(address.url) }
            .getOrNull()
            ?: return SearchServerAccessPlan.Unavailable
        /**
         * Second Ready path: same normalized endpoint and same user, with names trimmed and
         * compared ignoring case, so "Alice " matches "alice".
         */
        if (
            currentSession?.serverUrl?.let(ServerEndpointIdentity::normalize) ==
            ServerEndpointIdentity.normalize(normalizedAddress) &&
            currentSession?.username?.trim().equals(server.lastUser.trim(), ignoreCase = true)
        ) {
            return SearchServerAccessPlan.Ready
        }

        val request = SearchServerAccessRequest(
            id = UUID.randomUUID().toString(),
            serverId = serverId,
            displayName = displayName,
        )
        /**
         * The active address goes first so sign-in tries it before the others, which keep their
         * order; with addresses A, B and C where B is active, the list is B, A, C.
         */
        val urls = buildList {
            add(address.url)
            addAll(server.addresses.filter { it.id != address.id }.map { it.url })
        }
        pendingMutex.withLock {
            pendingById[request.id] = PendingAccess(
                urls = urls,
                username = server.lastUser,
                password = server.lastPassword,
            )
        }
        return SearchServerAccessPlan.ConfirmationRequired(request)
    }

    override suspend fun activate(
        request: SearchServerAccessRequest,
    ): SearchServerActivationOutcome {
        // Removing the entry before signing in means a repeated or already cancelled request finds
        // nothing and reports Cancelled.
        val pending = pendingMutex.withLock { pendingById.remove(request.id) }
            ?: return SearchServerActivationOutcome.Cancelled
        // An empty saved password stops here, before any sign-in attempt.
        if (pending.password.isEmpty()) {
            return SearchServerActivationOutcome.MissingCredentials
        }
        // Any error from authenticate other than cancellation becomes Failed, using its message or
        // the fallback text.
        return runCatching {
            authenticator.authenticate(
                serverUrls = pending.urls,
                username = pending.username,
                password = pending.password,
            )
            SearchServerActivationOutcome.Activated
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            SearchServerActivationOutcome.Failed(
                error.message ?: "无法切换到所选服务器。"
            )
        }
    }

    /**
     * Only drops the stored entry; an unknown or already used id does nothing.
     */
    override suspend fun cancel(request: SearchServerAccessRequest) {
        pendingMutex.withLock { pendingById.remove(request.id) }
    }
}
