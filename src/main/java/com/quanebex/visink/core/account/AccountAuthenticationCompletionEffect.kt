/*
 * Describes what must follow a completed authentication: either nothing, or persisting a
 * recent-server list together with the resulting session identity.
 */
package com.quanebex.visink.core.account

import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.RecentServer

sealed interface AccountAuthenticationCompletionEffect {
    data object None : AccountAuthenticationCompletionEffect

    data class PersistCrossServer(
        val recents: List<RecentServer>,
        val sessionIdentity: ProviderSessionIdentity
    ) : AccountAuthenticationCompletionEffect
}
