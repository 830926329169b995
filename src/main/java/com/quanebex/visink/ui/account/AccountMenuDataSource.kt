/*
 * Connects the menu UI to the account flow state machine. Most actions first cancel work they
 * would make stale (health refresh, in-flight authentication), then change AccountFlowState, then
 * return a fresh AccountMenuSnapshot or a route request. Snapshots are built only from the flow.
 * Writes to the session client and the recent-servers gateway happen only for effects the flow has
 * accepted. Cross-server sign-in takes two calls: selectLine returns an Authenticate effect, and
 * authenticateCrossServer commits it and hands the outcome back with its generation.
 */
package com.quanebex.visink.ui.account

import android.content.Context
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.core.account.AccountAuthenticationCompletionEffect
import com.quanebex.visink.core.account.AccountAuthenticationResult
import com.quanebex.visink.core.account.AccountFlowState
import com.quanebex.visink.core.account.AccountHealthChecker
import com.quanebex.visink.core.account.AccountHealthRefreshCoordinator
import com.quanebex.visink.core.account.AccountHealthStatus
import com.quanebex.visink.core.account.AccountLineCopy
import com.quanebex.visink.core.account.AccountLineSelectionEffect
import com.quanebex.visink.core.account.AccountPanelState
import com.quanebex.visink.core.account.AccountRouteRequest
import com.quanebex.visink.core.account.resolveAccountLineDisplayName
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.provider.ProviderSessionCredentials
import com.quanebex.visink.core.provider.UnavailableRecentServersGateway
import java.util.concurrent.CancellationException

class AccountMenuDataSource(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The cast throws ClassCastException if the application object is not a VisInkApplication.
     */
    internal val runtimeServices = (appContext as VisInkApplication).runtime.defaultComposition.runtimeServices
    private val sessionClient = runtimeServices.sessionClient
    /**
     * Falls back to UnavailableRecentServersGateway when the runtime supplies none, so load,
     * saveAll and clearAll below need no null checks.
     */
    private val recentServersGateway = runtimeServices.recentServersGateway ?: UnavailableRecentServersGateway
    /**
     * Converts the runtime endpoint checker's result into AccountHealthStatus, so the refresh
     * coordinator sees only the account-layer interface.
     */
    private val healthChecker: AccountHealthChecker = object : AccountHealthChecker {
        override suspend fun check(url: String): AccountHealthStatus {
            val status = runtimeServices.endpointHealthChecker.check(url)
            return AccountHealthStatus(status.isReachable, status.latencyMs)
        }
    }
    private val healthRefresh = AccountHealthRefreshCoordinator()
    private val flow = AccountFlowState()
    /**
     * Lazy, so string resources are first read when a line label is resolved during a snapshot.
     */
    private val lineCopy by lazy {
        AccountLineCopy(
            primaryName = appContext.getString(R.string.account_line_primary_name),
            backupName = { number -> appContext.getString(R.string.account_line_backup_name, number) },
            backupNamed = { suffix -> appContext.getString(R.string.account_line_backup_named, suffix) },
            backupShort = appContext.getString(R.string.account_line_backup_short),
            nameSuffix = appContext.getString(R.string.account_line_name_suffix),
            publicIp = appContext.getString(R.string.account_line_public_ip)
        )
    }

    suspend fun prepareForPresentation(initialPanelState: AccountPanelState = AccountPanelState.Idle): AccountMenuSnapshot {
        // Cancels any running authentication before the flow is re-seeded with freshly loaded
        // recents and session identity.
        sessionClient.cancelAuthentication()
        flow.prepareForPresentation(
            recents = recentServersGateway.load(),
            sessionIdentity = sessionClient.loadIdentity(),
            initialPanelState = initialPanelState
        )
        return snapshot()
    }

    /**
     * Rebuilds the whole view model from flow state on every call, so every action that returns a
     * snapshot reflects its own state change.
     */
    fun snapshot(): AccountMenuSnapshot {
        return AccountMenuSnapshot(
            servers = flow.serverGroups.map { group ->
                val recent = flow.recents.firstOrNull { it.id == group.id }
                // Prefer the current session line, then the active line, then the first line.
                val currentIndex = group.lines.indexOfFirst { it.isCurrentSessionLine }
                    .takeIf { it >= 0 }
                    ?: group.lines.indexOfFirst { it.isActive }.coerceAtLeast(0)
                // For example, lines [inactive, active, current-session] select index 2. With no
                // current-session line and no active line, indexOfFirst gives -1, which is coerced
                // to 0. An empty line list also yields 0.
                AccountMenuServer(
                    key = group.id,
                    name = group.name,
                    lastUser = group.username,
                    selectedLineIndex = currentIndex,
                    isCurrent = group.isCurrent,
                    lines = group.lines.mapIndexed { index, line ->
                        AccountMenuLine(
                            key = line.id,
                            serverKey = group.id,
                            serverName = group.name,
                            url = line.url,
                            displayUrl = line.url,
                            lineLabel = localizedLineLabel(line.displayName, index),
                            statusLabel = when {
                                // A line with lastOK and a 42 ms ping shows "Online · 42ms". Any
                                // line without lastOK shows "No response" and is flagged as a
                                // warning, whatever its ping.
                                line.lastOK && line.lastPingMs != null -> "Online · ${line.lastPingMs}ms"
                                line.lastOK -> "Online"
                                else -> "No response"
                            },
                            isWarning = !line.lastOK,
                            isSelected = line.isActive,
                            isCurrentSessionLine = line.isCurrentSessionLine,
                            lastUser = group.username,
                            lastPassword = recent?.lastPassword.orEmpty(),
                            lastConnectedAt = recent?.lastConnectedAt ?: 0L
                        )
                    }
                )
            },
            isSignedIn = flow.isSignedIn,
            showSwitchServer = flow.shouldShowSwitchServerEntry,
            panelState = flow.panelState,
            switchingTarget = flow.switchingTarget,
            authError = flow.authError,
            currentUsername = flow.currentUsername
        )
    }

    private fun localizedLineLabel(displayName: String, index: Int): String =
        resolveAccountLineDisplayName(displayName, index, lineCopy)

    fun currentRouteRequest(): AccountRouteRequest? = flow.routeRequest

    /**
     * Unlike the other panel changes, leaves health refresh and authentication running.
     */
    fun openServersPanel(): AccountMenuSnapshot {
        flow.openServersPanel()
        return snapshot()
    }

    fun openSignOutPanel(): AccountMenuSnapshot {
        healthRefresh.cancel()
        sessionClient.cancelAuthentication()
        flow.openSignOutPanel()
        return snapshot()
    }

    fun closeToIdle(): AccountMenuSnapshot {
        healthRefresh.cancel()
        sessionClient.cancelAuthentication()
        flow.closeToIdle()
        return snapshot()
    }

    /**
     * Returns whatever route the flow set while handling back, which may be null.
     */
    fun handleBack(): AccountRouteRequest? {
        healthRefresh.cancel()
        sessionClient.cancelAuthentication()
        flow.handleBack()
        return flow.routeRequest
    }

    /**
     * Returns OpenSettings whatever the flow state is after requestSettings.
     */
    fun requestSettings(): AccountRouteRequest {
        sessionClient.cancelAuthentication()
        flow.requestSettings()
        return AccountRouteRequest.OpenSettings
    }

    fun toggleClearRecentHistory(): AccountMenuSnapshot {
        flow.toggleClearRecentHistory()
        return snapshot()
    }

    /**
     * Only PersistSameServer is acted on here. Every other effect, including Authenticate, goes
     * back to the caller unchanged.
     */
    suspend fun selectLine(line: AccountMenuLine): AccountLineSelectionEffect {
        return when (
            val effect = flow.selectServerLine(recentId = line.serverKey, addressId = line.key)
        ) {
            is AccountLineSelectionEffect.PersistSameServer -> {
                // Recents are saved before the endpoint rewrite, so if the check below throws
                // IllegalStateException, the saved recents stay written.
                recentServersGateway.saveAll(effect.recents)
                check(sessionClient.rewriteCurrentSessionEndpoint(effect.sessionIdentity.serverUrl)) {
                    "Accepted same-server switching requires a current provider session."
                }
                // Confirms that the stored session identity now equals the one the flow accepted.
                check(sessionClient.loadIdentity() == effect.sessionIdentity) {
                    "Persisted same-server identity must match the accepted account effect."
                }
                effect
            }
            else -> effect
        }
    }

    suspend fun authenticateCrossServer(
        request: AccountLineSelectionEffect.Authenticate
    ): AccountAuthenticationCompletionEffect {
        // Maps the provider outcome to an account result. A Success whose identity can no longer
        // be loaded is treated as Cancelled.
        val result = try {
            val credentials = ProviderSessionCredentials(
                serverName = request.credentials.serverName,
                serverUrl = request.credentials.url,
                username = request.credentials.username,
                password = request.credentials.password
            )
            when (val authenticationResult = sessionClient.authenticateAndCommit(credentials)) {
                ProviderSessionAuthenticationResult.Success -> sessionClient.loadIdentity()
                    ?.let(AccountAuthenticationResult::Success)
                    ?: AccountAuthenticationResult.Cancelled
                is ProviderSessionAuthenticationResult.Failure ->
                    AccountAuthenticationResult.Failure(authenticationResult.message)
                ProviderSessionAuthenticationResult.Cancelled ->
                    AccountAuthenticationResult.Cancelled
            }
        } catch (_: CancellationException) {
            AccountAuthenticationResult.Cancelled
        } catch (throwable: Throwable) {
            AccountAuthenticationResult.Failure(
                throwable.message ?: "Authentication failed"
            )
        }

        // The flow uses the request's generation and target to decide whether this result still
        // applies or is stale.
        val effect = flow.completeCrossServerAuthentication(
            generation = request.generation,
            target = request.target,
            result = result
        )
        // Only an accepted PersistCrossServer effect writes recents, and only after the committed
        // identity has been checked against it.
        if (effect is AccountAuthenticationCompletionEffect.PersistCrossServer) {
            check(sessionClient.loadIdentity() == effect.sessionIdentity) {
                "Committed provider identity must match the accepted account effect."
            }
            recentServersGateway.saveAll(effect.recents)
        }
        return effect
    }

    /**
     * Returns null when the coordinator produces no refresh, and the caller gets no snapshot.
     */
    suspend fun refreshHealth(): AccountMenuSnapshot? {
        val refreshed = healthRefresh.refresh(
            recents = flow.recents,
            sessionIdentity = flow.sessionIdentity,
            checker = healthChecker
        ) ?: return null
        // Writes and updates the flow only when health results changed the recents, so an
        // unchanged refresh causes no save.
        if (refreshed.recents != flow.recents) {
            recentServersGateway.saveAll(refreshed.recents)
            flow.applyHealthRecents(refreshed.recents)
        }
        return snapshot()
    }

    /**
     * Sessions are always cleared. Recents are cleared only when the flow's sign-out effect asks
     * for it, and the route is always SignedOut.
     */
    suspend fun confirmSignOut(): AccountRouteRequest {
        healthRefresh.cancel()
        val effect = flow.confirmSignOut()
        sessionClient.clearAllSessions()
        if (effect.clearRecents) {
            recentServersGateway.clearAll()
        }
        return AccountRouteRequest.SignedOut
    }

    /**
     * Stops health refresh, authentication and the flow's own pending work without building a
     * snapshot.
     */
    fun cancelPendingOperations() {
        healthRefresh.cancel()
        sessionClient.cancelAuthentication()
        flow.cancelPendingOperations()
    }
}
