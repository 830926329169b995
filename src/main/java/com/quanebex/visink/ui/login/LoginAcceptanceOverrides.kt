/*
 * Holds optional replacements for the login session client, recent-servers gateway and server
 * health check, plus a flag that suppresses navigation on success. Each field is @Volatile, so a
 * read on any thread sees the latest write. Setters are private and install throws through
 * error(), so in this code the fields change only through clear.
 */
package com.quanebex.visink.ui.login

import com.quanebex.visink.core.provider.ProviderSessionClient
import com.quanebex.visink.core.provider.RecentServersGateway

object LoginAcceptanceOverrides {
    @Volatile
    var sessionClient: ProviderSessionClient? = null
        private set

    @Volatile
    var recentServersGateway: RecentServersGateway? = null
        private set

    @Volatile
    var serverHealthChecker: (suspend (String) -> Pair<Boolean, Int>)? = null
        private set

    @Volatile
    var suppressSuccessNavigation: Boolean = false
        private set

    // Overrides can only be installed in debug builds; this build always rejects them.
    fun install(
        sessionClient: ProviderSessionClient,
        recentServersGateway: RecentServersGateway,
        suppressSuccessNavigation: Boolean = true,
        serverHealthChecker: (suspend (String) -> Pair<Boolean, Int>)? = null
    ) {
        // error() throws IllegalStateException with this message, so any call to install fails.
        error("Login acceptance overrides are debug-only.")
    }

    /**
     * Puts every field back to its default: null for the three hooks and false for the flag.
     */
    fun clear() {
        sessionClient = null
        recentServersGateway = null
        suppressSuccessNavigation = false
        serverHealthChecker = null
    }
}
