/*
 * Routes the app between its top-level screens. It maps destinations to detail intents, rebuilds
 * the task stack after authentication or session changes, and switches between the primary pages.
 * Session exits and server switches first clear the cached search stores, then launch a fresh
 * task. For any non-home destination, that fresh task puts Welcome at the root beneath the
 * destination. Primary-page switching runs in two steps: planPrimarySelection decides whether to
 * keep or replace the current screen and whether to finish the caller, then applyPrimarySelection
 * launches the replacement intent.
 */
package com.quanebex.visink.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.navigation.PrimaryPage
import com.quanebex.visink.core.navigation.RootDestination
import com.quanebex.visink.core.navigation.RootSessionState
import com.quanebex.visink.core.navigation.WelcomeFlow
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.sessionRequiresSurfaceReload
import com.quanebex.visink.ui.common.TransientSuccessOverlay
import com.quanebex.visink.ui.detail.ItemDetailActivity
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.ui.mine.MineActivity
import com.quanebex.visink.ui.person.PersonDetailActivity
import com.quanebex.visink.ui.search.SearchActivity
import com.quanebex.visink.ui.search.SearchAllSnapshotStore
import com.quanebex.visink.ui.search.SearchPresentationStore
import com.quanebex.visink.ui.welcome.WelcomeActivity

object AndroidRootNavigator {
    /**
     * A null or blank id yields null instead of an intent, as does any destination other than the
     * three detail kinds. A missing person name is passed on as an empty string.
     */
    fun detailIntent(context: Context, destination: RootDestination): Intent? =
        when (destination) {
            is RootDestination.ItemDetail -> destination.itemId
                ?.takeIf(String::isNotBlank)
                ?.let { ItemDetailActivity.seriesIntent(context, it) }
            is RootDestination.MovieDetail -> destination.itemId
                ?.takeIf(String::isNotBlank)
                ?.let { ItemDetailActivity.movieIntent(context, it) }
            is RootDestination.PersonDetail -> destination.personId
                ?.takeIf(String::isNotBlank)
                ?.let { PersonDetailActivity.intent(context, it, destination.name ?: "") }
            else -> null
        }

    fun openWelcomeDestination(
        activity: Activity,
        session: RootSessionState,
        homePreview: Boolean = false,
    ) {
        // The welcome flow must resolve to Home or Login. Any other destination throws
        // IllegalStateException through error.
        val target = when (WelcomeFlow.presentation(session).destination) {
            RootDestination.Home -> MainActivity::class.java
            RootDestination.Login -> LoginActivity::class.java
            else -> error("Welcome destination must be Login or Home")
        }
        val intent = Intent(activity, target)
        // The preview action is attached only when Home is the target, so homePreview has no
        // effect on a Login launch.
        if (target == MainActivity::class.java && homePreview) {
            intent.action = "com.quanebex.visink.action.HOME_PREVIEW"
        }
        activity.startActivity(intent)
    }

    fun authenticationSucceeded(activity: Activity) {
        activity.resetTask(MainActivity::class.java)
    }

    /**
     * Clearing the search stores before the reset keeps cached results from surviving into the
     * next session. sessionExpired below follows the same steps.
     */
    fun signedOut(activity: Activity) {
        clearSearchShellState()
        activity.resetTask(LoginActivity::class.java)
    }

    fun sessionExpired(activity: Activity) {
        clearSearchShellState()
        activity.resetTask(LoginActivity::class.java)
    }

    fun crossServerSwitched(activity: Activity, successDetail: String? = null) {
        clearSearchShellState()
        // For MainActivity, resetTaskIntents returns a single intent, so last() is the destination
        // itself and the success overlay rides on the screen that ends up on top.
        val intents = resetTaskIntents(activity, MainActivity::class.java)
        TransientSuccessOverlay.putInto(
            intents.last(),
            activity.getString(R.string.account_switch_success_server),
            successDetail,
        )
        activity.startActivities(intents)
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun recreateIfSessionChanged(
        activity: Activity,
        boundIdentity: ProviderSessionIdentity?,
        currentIdentity: ProviderSessionIdentity?,
    ): Boolean {
        // A vanished identity is handled as an expired session. The method returns true so the
        // caller knows it has been replaced and should stop its own work.
        if (currentIdentity == null) {
            sessionExpired(activity)
            return true
        }
        // The method returns false when the bound surface is still valid. A true result means the
        // Activity is being recreated.
        if (!sessionRequiresSurfaceReload(boundIdentity, currentIdentity)) return false
        activity.recreate()
        return true
    }

    fun returnToWelcome(activity: Activity) {
        // CLEAR_TOP with SINGLE_TOP brings an existing Welcome instance forward and pops the
        // screens above it. The caller is then finished in any case.
        Intent(activity, WelcomeActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ).also(activity::startActivity)
        activity.finish()
    }

    fun resetTaskIntents(
        activity: Activity,
        destination: Class<out Activity>,
    ): Array<Intent> {
        // MainActivity gets a single intent with NEW_TASK and CLEAR_TASK. return@apply leaves only
        // the apply block, while the return below exits the whole function. For example,
        // LoginActivity yields [Welcome, Login].
        val destinationIntent = Intent(activity, destination).apply {
            if (destination == MainActivity::class.java) {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                )
                return@apply
            }
            // Welcome becomes the task root beneath the destination.
            val welcomeIntent = Intent(activity, WelcomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            ).putExtra("welcome_suppress_auto_home", true)
            return arrayOf(welcomeIntent, this)
        }
        return arrayOf(destinationIntent)
    }

    /**
     * The caller is compared by exact class. For example, Search chosen from MainActivity gives
     * Replace(Search, false), which keeps Main underneath, while Search chosen from MineActivity
     * gives Replace(Search, true). Settings always yields Retain.
     */
    fun planPrimarySelection(
        caller: Class<out Activity>,
        page: PrimaryPage,
    ): PrimarySelectionPlan = when (page) {
        PrimaryPage.Home -> if (caller == MainActivity::class.java) {
            PrimarySelectionPlan.Retain
        } else {
            PrimarySelectionPlan.Replace(PrimaryPage.Home, finishCaller = true)
        }
        PrimaryPage.Search -> when (caller) {
            SearchActivity::class.java -> PrimarySelectionPlan.Retain
            MainActivity::class.java -> PrimarySelectionPlan.Replace(
                PrimaryPage.Search,
                finishCaller = false,
            )
            else -> PrimarySelectionPlan.Replace(PrimaryPage.Search, finishCaller = true)
        }
        PrimaryPage.Mine -> when (caller) {
            MineActivity::class.java -> PrimarySelectionPlan.Retain
            MainActivity::class.java -> PrimarySelectionPlan.Replace(
                PrimaryPage.Mine,
                finishCaller = false,
            )
            else -> PrimarySelectionPlan.Replace(PrimaryPage.Mine, finishCaller = true)
        }
        PrimaryPage.Settings -> PrimarySelectionPlan.Retain
    }

    fun consumeSettingsPrimaryResult(
        activity: Activity,
        data: Intent?,
        onRetained: (PrimaryPage?) -> Unit,
    ) {
        // onRetained runs when no page was selected or when the plan kept the current screen. It
        // receives the page, or null.
        val destination = MainActivity.selectedPrimaryPage(data)
        // Report back to the caller unless a replacement launch took place.
        if (destination == null || !applyPrimarySelection(activity, destination)) {
            onRetained(destination)
        }
    }

    fun applyPrimarySelection(activity: Activity, page: PrimaryPage): Boolean {
        val plan = planPrimarySelection(activity::class.java, page)
        if (plan is PrimarySelectionPlan.Retain) return false
        // Any plan other than Retain is Replace, since the sealed interface has exactly those two
        // implementations.
        val replacement = plan as PrimarySelectionPlan.Replace
        activity.startActivity(primarySelectionIntent(activity, replacement.destination))
        if (replacement.finishCaller) activity.finish()
        return true
    }

    /**
     * applyPrimarySelection never reaches the Settings branch, because planPrimarySelection maps
     * Settings to Retain. Search and Mine reuse an existing instance through CLEAR_TOP with
     * SINGLE_TOP.
     */
    private fun primarySelectionIntent(context: Context, page: PrimaryPage): Intent =
        when (page) {
            PrimaryPage.Home -> MainActivity.createHomeIntent(context, true)
            PrimaryPage.Search -> SearchActivity.intent(context, true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            PrimaryPage.Mine -> MineActivity.intent(context, true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            PrimaryPage.Settings -> error("Settings is not a primary replacement destination")
        }

    private fun clearSearchShellState() {
        // Cached search state is discarded at every account/server session boundary.
        SearchPresentationStore.clear()
        SearchAllSnapshotStore.clear()
    }

    /**
     * authenticationSucceeded, signedOut and sessionExpired share this helper. crossServerSwitched
     * repeats its steps inline so it can attach the overlay first.
     */
    private fun Activity.resetTask(destination: Class<out Activity>) {
        startActivities(resetTaskIntents(this, destination))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
