/*
 * Describes the inputs that drive root navigation, from user actions such as Back and Push to
 * session changes such as sign-out or expiry.
 */
package com.quanebex.visink.core.navigation

sealed interface RootEvent {
    data object WelcomePrimaryAction : RootEvent

    data object AuthenticationSucceeded : RootEvent
    data class SelectPrimary(val page: PrimaryPage) : RootEvent

    /** Navigate to a destination on the root stack. */
    data class Push(val destination: RootDestination) : RootEvent

    data object Back : RootEvent
    data class OpenLoginPrefilled(val recentId: String, val backupId: String) : RootEvent
    /**
     * Its fields mirror RootDestination.PlayerSession: the session id is required and the item id
     * is optional.
     */
    data class StartPlayer(val sessionId: String, val itemId: String?) : RootEvent
    data object ExitPlayer : RootEvent
    data object SignedOut : RootEvent
    data object SessionExpired : RootEvent

    data object CrossServerSwitched : RootEvent
}
