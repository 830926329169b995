/*
 * Runs a health refresh over a fixed snapshot of recent servers using the supplied checker, then
 * stores the result in the view model's flow state.
 */
package com.quanebex.visink.ui.login

import com.quanebex.visink.core.login.LoginRecentHealthRefresher
import com.quanebex.visink.core.provider.RecentServer
import kotlinx.coroutines.CoroutineScope

// Re-checks the recent servers and publishes the refreshed list.
internal class LoginViewModelRefreshRecentHealth(
    private val checker: suspend (String) -> Pair<Boolean, Int?>,
    private val snapshot: List<RecentServer>,
    private val viewModel: LoginViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val refresher = LoginRecentHealthRefresher(checker)
        val out = refresher.refresh(snapshot)
        // The refreshed list is applied before publishing, so observers receive the updated
        // recents.
        viewModel.flow.applyRefreshedRecents(out)
        viewModel.publish()
    }
}
