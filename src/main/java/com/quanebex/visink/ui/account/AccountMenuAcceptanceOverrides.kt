/*
 * Holds optional replacement collaborators for the account menu in volatile private fields, read
 * through getters that cannot write them. Because install always throws, the getters keep
 * returning null and false unless something else sets the fields, and clear resets all four fields
 * to those defaults.
 */
package com.quanebex.visink.ui.account

import com.quanebex.visink.core.account.AccountHealthChecker
import com.quanebex.visink.core.provider.ProviderSessionClient
import com.quanebex.visink.core.provider.RecentServersGateway

object AccountMenuAcceptanceOverrides {
    @Volatile
    private var _sessionClient: ProviderSessionClient? = null
    @Volatile
    private var _recentServersGateway: RecentServersGateway? = null
    @Volatile
    private var _healthChecker: AccountHealthChecker? = null
    @Volatile
    private var _useDesignIdentityFixture: Boolean = false

    val sessionClient: ProviderSessionClient? get() = _sessionClient
    val recentServersGateway: RecentServersGateway? get() = _recentServersGateway
    val healthChecker: AccountHealthChecker? get() = _healthChecker
    val useDesignIdentityFixture: Boolean get() = _useDesignIdentityFixture

    // Overrides can only be installed in debug builds; this build always rejects them.
    fun install(
        sessionClient: ProviderSessionClient,
        recentServersGateway: RecentServersGateway,
        healthChecker: AccountHealthChecker? = null,
        useDesignIdentityFixture: Boolean = false
    ) {
        // error throws IllegalStateException before any field is assigned, so every call to
        // install fails and stores nothing.
        error("Account menu acceptance overrides are debug-only.")
    }

    /**
     * Writes each field back to its default; while install never stores anything, the fields
     * already hold these values.
     */
    fun clear() {
        _sessionClient = null
        _recentServersGateway = null
        _healthChecker = null
        _useDesignIdentityFixture = false
    }
}
