/*
 * Immutable state for the account menu: servers, sign-in and panel state, a pending switch target
 * and an auth error. The current server and its summary are recomputed from the server list on
 * every read.
 */
package com.quanebex.visink.ui.account

import com.quanebex.visink.core.account.AccountPanelState
import com.quanebex.visink.core.account.AccountSwitchingTarget

data class AccountMenuSnapshot(
    val servers: List<AccountMenuServer>,
    val isSignedIn: Boolean,
    val showSwitchServer: Boolean,
    val panelState: AccountPanelState,
    val switchingTarget: AccountSwitchingTarget?,
    val authError: String?,
    val currentUsername: String = "User",
) {
    val currentServer: AccountMenuServer?
        get() = servers.firstOrNull { it.isCurrent }

    val currentServerSummary: String?
        get() {
            val server = currentServer ?: return null
            // Picks the current session's line, else the first selected line, else the first line;
            // with no lines the summary is just the server name.
            val line = server.lines.firstOrNull { it.isCurrentSessionLine }
                ?: server.lines.firstOrNull { it.isSelected }
                ?: server.lines.firstOrNull()
            return if (line == null) server.name else "${server.name} · ${line.lineLabel}"
        }

    companion object {
        val Empty = AccountMenuSnapshot(
            servers = emptyList(),
            isSignedIn = false,
            showSwitchServer = false,
            panelState = AccountPanelState.Idle,
            switchingTarget = null,
            authError = null,
        )
    }
}
