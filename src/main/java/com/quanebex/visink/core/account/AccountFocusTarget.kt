/*
 * Closed set of places that can hold focus; being sealed, a `when` over it can be exhaustive.
 */
package com.quanebex.visink.core.account

sealed interface AccountFocusTarget {
    data class IdleRow(val index: Int) : AccountFocusTarget
    /**
     * Equal only when both ids match.
     */
    data class ServerLine(val recentId: String, val addressId: String) : AccountFocusTarget
    data object ServerBack : AccountFocusTarget
    data object SignOutCancel : AccountFocusTarget
    data object SignOutClearHistory : AccountFocusTarget
    data object SignOutConfirm : AccountFocusTarget
}
