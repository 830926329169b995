/*
 * Holds the state of an account panel: the open sub-panel, server groups built from recents and
 * the current session, focus, the sign-out checkbox, an auth error and a one-shot route request.
 * Methods return effect objects (persist, authenticate, sign out) instead of doing I/O, and the
 * caller carries them out. For a cross-server switch, selectServerLine bumps a generation counter
 * and records a target. completeCrossServerAuthentication drops any result whose generation or
 * target no longer match, and cancelPendingOperations forces that mismatch by bumping the counter
 * again. Whenever recents or the session change, serverGroups is rebuilt.
 */
package com.quanebex.visink.core.account

import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import java.net.URI
import java.util.Locale

class AccountFlowState(
    recents: List<RecentServer> = emptyList(),
    sessionIdentity: ProviderSessionIdentity? = null,
    panelState: AccountPanelState = AccountPanelState.Idle
) {
    var panelState: AccountPanelState = panelState
        private set
    var serverGroups: List<AccountServerGroup> = makeServerGroups(recents, sessionIdentity)
        private set
    /**
     * Must stay declared after serverGroups, because its initializer reads that property.
     */
    var focusTarget: AccountFocusTarget = resolveDefaultFocus(panelState, serverGroups)
        private set
    /**
     * Publicly settable, but reset to false by every panel transition and read only by
     * confirmSignOut.
     */
    var clearRecentHistory: Boolean = false
    var authError: String? = null
        private set
    var recents: List<RecentServer> = recents
        private set
    var sessionIdentity: ProviderSessionIdentity? = sessionIdentity
        private set
    /**
     * One-shot navigation request for the host, which clears it with consumeRouteRequest after
     * acting on it.
     */
    var routeRequest: AccountRouteRequest? = null
        private set
    /**
     * Non-null while a cross-server authentication is in flight; further line selections are
     * ignored until it clears.
     */
    var switchingTarget: AccountSwitchingTarget? = null
        private set

    /**
     * Raised by each new switch and each cancellation; completions carrying an older value are
     * discarded.
     */
    private var switchingGeneration: Long = 0

    /**
     * Elvis binds tighter than the comparison, so this is (line count or 0) > 1: one group with
     * two lines shows the entry, one group with one line or no groups hides it.
     */
    val shouldShowSwitchServerEntry: Boolean
        get() = serverGroups.size > 1 || serverGroups.singleOrNull()?.lines?.size ?: 0 > 1

    /**
     * Blank values are skipped at each step: session username, then the current group's username,
     * then the literal "User".
     */
    val currentUsername: String
        get() = sessionIdentity?.username
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: serverGroups.firstOrNull { it.isCurrent }
                ?.username
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            ?: "User"

    val currentServerSummary: String?
        get() {
            // Without a current group there is no summary; a group without lines yields just its
            // name, otherwise e.g. "Home · Backup".
            val group = serverGroups.firstOrNull { it.isCurrent } ?: return null
            val line = group.lines.firstOrNull { it.isCurrentSessionLine }
                ?: group.lines.firstOrNull { it.isActive }
                ?: group.lines.firstOrNull()

            return line?.let { "${group.name} · ${it.displayName}" } ?: group.name
        }

    val isSignedIn: Boolean
        get() = sessionIdentity != null

    /**
     * Cancels first so that the result of a switch started in an earlier showing is rejected.
     */
    fun prepareForPresentation(
        recents: List<RecentServer>,
        sessionIdentity: ProviderSessionIdentity?,
        initialPanelState: AccountPanelState = AccountPanelState.Idle
    ) {
        cancelPendingOperations()
        this.recents = recents
        this.sessionIdentity = sessionIdentity
        serverGroups = makeServerGroups(recents, sessionIdentity)
        panelState = initialPanelState
        clearRecentHistory = false
        routeRequest = null
        authError = null
        focusTarget = resolveDefaultFocus(panelState, serverGroups)
    }

    /**
     * Unlike the other transitions this does not cancel, so a switch in flight can still complete.
     */
    fun openServersPanel() {
        panelState = AccountPanelState.Servers
        authError = null
        focusTarget = resolveDefaultFocus(panelState, serverGroups)
    }

    fun openSignOutPanel() {
        cancelPendingOperations()
        panelState = AccountPanelState.SignOut
        clearRecentHistory = false
        authError = null
        focusTarget = resolveDefaultFocus(panelState, serverGroups)
    }

    fun closeToIdle() {
        cancelPendingOperations()
        panelState = AccountPanelState.Idle
        clearRecentHistory = false
        authError = null
        focusTarget = resolveDefaultFocus(panelState, serverGroups)
    }

    fun requestSettings() {
        cancelPendingOperations()
        routeRequest = AccountRouteRequest.OpenSettings
    }

    fun focus(target: AccountFocusTarget) {
        focusTarget = target
    }

    /**
     * Back from Idle or LineOnly dismisses the panel; from a sub-panel it returns to Idle.
     */
    fun handleBack() {
        when (panelState) {
            AccountPanelState.Idle,
            AccountPanelState.LineOnly -> {
                cancelPendingOperations()
                routeRequest = AccountRouteRequest.Dismiss
            }
            AccountPanelState.Servers,
            AccountPanelState.SignOut -> closeToIdle()
        }
    }

    fun toggleClearRecentHistory() {
        clearRecentHistory = !clearRecentHistory
    }

    /**
     * Three outcomes: a line on the current server switches in place, another server without a
     * saved password opens login, and another server with one starts authentication.
     */
    fun selectServerLine(recentId: String, addressId: String): AccountLineSelectionEffect {
        if (switchingTarget != null) return AccountLineSelectionEffect.None
        val group = serverGroups.firstOrNull { it.id == recentId } ?: return AccountLineSelectionEffect.None
        val line = group.lines.firstOrNull { it.id == addressId } ?: return AccountLineSelectionEffect.None

        if (group.isCurrent) {
            // Choosing the line already in use only dismisses the panel.
            if (line.isCurrentSessionLine) {
                routeRequest = AccountRouteRequest.Dismiss
                return AccountLineSelectionEffect.None
            }

            val oldIdentity = sessionIdentity ?: return AccountLineSelectionEffect.None
            val updatedRecents = activateAddress(
                recents = recents,
                recentId = recentId,
                addressId = addressId
            )
            // A same-server switch keeps the signed-in identity and only rewrites its URL, with no
            // reauthentication.
            val updatedIdentity = oldIdentity.copy(serverUrl = absoluteAccountUrl(line.url))

            recents = updatedRecents
            sessionIdentity = updatedIdentity
            serverGroups = makeServerGroups(updatedRecents, updatedIdentity)
            routeRequest = AccountRouteRequest.LineSwitched(recentId, addressId)

            return AccountLineSelectionEffect.PersistSameServer(updatedRecents, updatedIdentity)
        }

        val recentServer = recents.firstOrNull { it.id == recentId }
            ?: return AccountLineSelectionEffect.None
        // An empty saved password counts as none, so the user is sent to a prefilled login.
        val password = recentServer.lastPassword.takeIf { it.isNotEmpty() }

        if (password == null) {
            routeRequest = AccountRouteRequest.OpenLoginPrefilled(recentId, addressId)
            return AccountLineSelectionEffect.None
        }

        // The new generation travels inside the effect, and the caller must pass it back to the
        // completion method.
        switchingGeneration += 1
        val generation = switchingGeneration
        val target = AccountSwitchingTarget(recentId, addressId)
        switchingTarget = target
        authError = null

        return AccountLineSelectionEffect.Authenticate(
            generation = generation,
            target = target,
            credentials = AccountSwitchCredentials(
                serverName = recentServer.name,
                url = absoluteAccountUrl(line.url),
                username = recentServer.lastUser,
                password = password
            )
        )
    }

    fun completeCrossServerAuthentication(
        generation: Long,
        target: AccountSwitchingTarget,
        result: AccountAuthenticationResult
    ): AccountAuthenticationCompletionEffect {
        // Example: a switch starts at generation 3, then closeToIdle raises it to 4, so the later
        // result tagged 3 is ignored.
        if (generation != switchingGeneration || switchingTarget != target) {
            return AccountAuthenticationCompletionEffect.None
        }

        // Cleared for every matching result, so selection works again after a failure or
        // cancellation.
        switchingTarget = null
        return when (result) {
            is AccountAuthenticationResult.Success -> {
                val updatedRecents = activateAddress(
                    recents = recents,
                    recentId = target.recentId,
                    addressId = target.addressId
                )
                recents = updatedRecents
                sessionIdentity = result.sessionIdentity
                serverGroups = makeServerGroups(updatedRecents, result.sessionIdentity)
                authError = null
                routeRequest = AccountRouteRequest.CrossServerSwitched

                AccountAuthenticationCompletionEffect.PersistCrossServer(
                    recents = updatedRecents,
                    sessionIdentity = result.sessionIdentity
                )
            }

            is AccountAuthenticationResult.Failure -> {
                // On failure the session and recents stay as they were; only the message is
                // exposed.
                authError = result.message
                AccountAuthenticationCompletionEffect.None
            }

            AccountAuthenticationResult.Cancelled ->
                AccountAuthenticationCompletionEffect.None
        }
    }

    fun confirmSignOut(): AccountSignOutEffect {
        // The checkbox is captured before state is reset; recents are cleared here only in memory,
        // and the caller applies the effect.
        val effect = AccountSignOutEffect(clearRecents = clearRecentHistory)
        cancelPendingOperations()
        sessionIdentity = null
        if (effect.clearRecents) recents = emptyList()
        serverGroups = makeServerGroups(recents, sessionIdentity)
        routeRequest = AccountRouteRequest.SignedOut
        return effect
    }

    /**
     * Any Authenticate effect still outstanding becomes stale, because its generation no longer
     * matches.
     */
    fun cancelPendingOperations() {
        switchingGeneration += 1
        switchingTarget = null
    }

    fun consumeRouteRequest() {
        routeRequest = null
    }

    /**
     * Replaces recents from a health refresh but keeps a server-line focus unless that line is
     * gone, in which case the panel default is used.
     */
    fun applyHealthRecents(updatedRecents: List<RecentServer>) {
        recents = updatedRecents
        serverGroups = makeServerGroups(updatedRecents, sessionIdentity)
        focusTarget = when (val currentTarget = focusTarget) {
            is AccountFocusTarget.ServerLine -> {
                val stillExists = serverGroups.any { group ->
                    group.id == currentTarget.recentId &&
                        group.lines.any { it.id == currentTarget.addressId }
                }
                if (stillExists) currentTarget else resolveDefaultFocus(panelState, serverGroups)
            }

            else -> currentTarget
        }
    }

    companion object {
        fun makeServerGroups(
            recents: List<RecentServer>,
            sessionIdentity: ProviderSessionIdentity?
        ): List<AccountServerGroup> {
            val currentEndpoint = sessionIdentity?.serverUrl?.let(::normalizedAccountEndpoint)
            val currentUsername = sessionIdentity?.username?.trim().orEmpty()
            // The current group is the first recent whose trimmed last user matches
            // case-insensitively and which has an address at the same normalized endpoint; with no
            // session or a blank username no group is current.
            val currentRecentId = if (currentEndpoint != null && currentUsername.isNotEmpty()) {
                recents.firstOrNull { recent ->
                    recent.lastUser.trim().equals(currentUsername, ignoreCase = true) &&
                        recent.addresses.any { normalizedAccountEndpoint(it.url) == currentEndpoint }
                }?.id
            } else {
                null
            }

            return recents.map { recent ->
                val isCurrent = recent.id == currentRecentId
                // A blank active address id falls back to the first address, or to an empty id if
                // there are none.
                val activeAddressId = recent.activeAddressId.ifBlank {
                    recent.addresses.firstOrNull()?.id.orEmpty()
                }

                AccountServerGroup(
                    id = recent.id,
                    name = recent.name,
                    username = recent.lastUser,
                    isCurrent = isCurrent,
                    lines = recent.addresses.mapIndexed { index, address ->
                        val isCurrentLine = isCurrent &&
                            currentEndpoint != null &&
                            normalizedAccountEndpoint(address.url) == currentEndpoint
                        // Only lines of the current group at the session's endpoint are
                        // current-session lines, and these show as lastOK whatever their stored
                        // health; index 0 is labelled Primary.
                        AccountServerLine(
                            id = address.id,
                            recentId = recent.id,
                            typeLabel = if (index == 0) "Primary" else "Backup",
                            displayName = address.lineDisplayName(index),
                            url = address.url,
                            lastOK = isCurrentLine || address.lastOK,
                            lastPingMs = address.lastPingMs,
                            isActive = address.id == activeAddressId,
                            isCurrentSessionLine = isCurrentLine
                        )
                    }
                )
            }
        }

        fun resolveDefaultFocus(
            panelState: AccountPanelState,
            groups: List<AccountServerGroup>
        ): AccountFocusTarget = when (panelState) {
            AccountPanelState.Idle -> {
                val hasSwitchEntry = groups.size > 1 ||
                    groups.singleOrNull()?.lines?.size ?: 0 > 1
                // Idle row 0 is the switch entry, so focus starts on row 1 when that entry is
                // hidden.
                AccountFocusTarget.IdleRow(if (hasSwitchEntry) 0 else 1)
            }

            AccountPanelState.Servers,
            AccountPanelState.LineOnly -> {
                // Prefers the current group's session line, then its active line, then its first
                // line, then the first line of the first group; with no lines at all, focus goes
                // to ServerBack.
                val target = groups.firstOrNull { it.isCurrent }
                    ?.lines
                    ?.let { currentLines ->
                        currentLines.firstOrNull { it.isCurrentSessionLine }
                            ?: currentLines.firstOrNull { it.isActive }
                            ?: currentLines.firstOrNull()
                    }
                    ?: groups.firstOrNull()?.lines?.firstOrNull()

                target?.let {
                    AccountFocusTarget.ServerLine(it.recentId, it.id)
                } ?: AccountFocusTarget.ServerBack
            }

            AccountPanelState.SignOut -> AccountFocusTarget.SignOutConfirm
        }

        /**
         * Points the matching recent's url and activeAddressId at the chosen address; unknown ids
         * leave the list unchanged.
         */
        private fun activateAddress(
            recents: List<RecentServer>,
            recentId: String,
            addressId: String
        ): List<RecentServer> = recents.map { recent ->
            if (recent.id != recentId) return@map recent
            val activeAddress = recent.addresses.firstOrNull { it.id == addressId }
                ?: return@map recent
            recent.copy(
                url = activeAddress.url,
                activeAddressId = addressId
            )
        }

        /**
         * A blank label falls back to a key string, e.g. index 2 gives
         * "login.backup.backupAddress:2".
         */
        private fun RecentServerAddress.lineDisplayName(index: Int): String =
            label.trim().takeIf { it.isNotEmpty() }
                ?: if (index == 0) "login.backup.primaryAddress" else "login.backup.backupAddress:$index"
    }
}

internal fun normalizedAccountEndpoint(raw: String): String? {
    val absolute = absoluteAccountUrl(raw)
    val uri = runCatching { URI(absolute) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // An explicit port wins; otherwise http and https get their defaults, and other schemes get -1
    // and no port segment.
    val effectivePort = when {
        uri.port >= 0 -> uri.port
        scheme == "http" -> 80
        scheme == "https" -> 443
        else -> -1
    }
    val portSegment = if (
        effectivePort < 0 ||
        (scheme == "http" && effectivePort == 80) ||
        (scheme == "https" && effectivePort == 443)
    ) {
        ""
    } else {
        ":$effectivePort"
    }
    val hostSegment = if (host.contains(':')) "[$host]" else host
    val path = uri.path.orEmpty().takeUnless { it == "/" }.orEmpty()
    return "$scheme://$hostSegment$portSegment$path"
}

internal fun absoluteAccountUrl(raw: String): String {
    val value = raw.trim()
    return if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
        value
    } else {
        "https://$value"
    }
}
