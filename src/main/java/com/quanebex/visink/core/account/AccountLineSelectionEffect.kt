/*
 * Describes what choosing an account line leads to: nothing, saving recents for the same server
 * session, or authenticating.
 */
package com.quanebex.visink.core.account

import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.RecentServer

sealed interface AccountLineSelectionEffect {
    data object None : AccountLineSelectionEffect
    data class PersistSameServer(val recents: List<RecentServer>, val sessionIdentity: ProviderSessionIdentity) :
        AccountLineSelectionEffect
    /**
     * Carries a generation number alongside the switch target and its credentials.
     */
    data class Authenticate(
        val generation: Long,
        val target: AccountSwitchingTarget,
        val credentials: AccountSwitchCredentials,
    ) : AccountLineSelectionEffect
}
