/*
 * Reduces navigation events to a new RootState of session, back stack and login prefill, with no
 * state of its own. Sign-in events reset the stack to Home and sign-out events reset it to Welcome
 * then Login. Many events clear the prefill, while Push, StartPlayer and ExitPlayer leave it as
 * is.
 */
package com.quanebex.visink.core.navigation

object RootCoordinator {
    fun initial(hasStoredSession: Boolean): RootState = if (hasStoredSession) {
        RootState(session = RootSessionState.SignedIn, stack = listOf(RootDestination.Home))
    } else {
        RootState(session = RootSessionState.SignedOut)
    }

    fun reduce(state: RootState, event: RootEvent): RootState = when (event) {
        RootEvent.WelcomePrimaryAction -> {
            val destination = WelcomeFlow.presentation(state.session).destination
            // The destination is pushed only when it is not already on top, so repeating the
            // action does not stack duplicates.
            if (state.current == destination) state.copy(prefill = null) else state.copy(stack = state.stack + destination, prefill = null)
        }
        RootEvent.AuthenticationSucceeded -> state.copy(
            session = RootSessionState.SignedIn,
            stack = listOf(RootDestination.Home),
            prefill = null
        )
        RootEvent.SessionExpired, RootEvent.SignedOut -> state.copy(
            session = RootSessionState.SignedOut,
            stack = listOf(RootDestination.Welcome, RootDestination.Login),
            prefill = null
        )
        is RootEvent.OpenLoginPrefilled -> state.copy(
            stack = listOf(RootDestination.Welcome, RootDestination.Login),
            prefill = LoginPrefill(event.recentId, event.backupId)
        )
        // Handled like a successful sign-in: signed in, with a fresh Home stack.
        RootEvent.CrossServerSwitched -> state.copy(
            session = RootSessionState.SignedIn,
            stack = listOf(RootDestination.Home),
            prefill = null
        )
        is RootEvent.Push -> state.copy(stack = state.stack + event.destination)
        is RootEvent.SelectPrimary -> {
            // Keep only the leading welcome entries, then show the selected page
            val authStack = state.stack.takeWhile { it == RootDestination.Welcome }
            // Example: [Welcome, Login, Search] becomes [Welcome, Settings], because takeWhile
            // stops at Login; a signed-in stack [Home, MovieDetail] becomes [Search].
            state.copy(stack = authStack + event.page.toRootDestination(), prefill = null)
        }
        // The root entry is never popped; at size one the whole state, prefill included, comes
        // back unchanged.
        RootEvent.Back -> if (state.stack.size > 1) {
            state.copy(stack = state.stack.dropLast(1), prefill = null)
        } else {
            state
        }
        is RootEvent.StartPlayer -> {
            // A new player session replaces any player sessions on top of the stack
            val baseStack = state.stack.dropLastWhile { it is RootDestination.PlayerSession }
            // Example: [Home, PlayerSession a] followed by starting session b gives [Home,
            // PlayerSession b].
            state.copy(
                stack = baseStack + RootDestination.PlayerSession(event.sessionId, event.itemId)
            )
        }
        // Pops only when a player session is on top; otherwise ExitPlayer changes nothing.
        RootEvent.ExitPlayer -> if (state.current is RootDestination.PlayerSession) {
            state.copy(stack = state.stack.dropLast(1))
        } else {
            state
        }
    }
}
