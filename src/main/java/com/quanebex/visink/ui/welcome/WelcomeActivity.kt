/*
 * Acts as the launch gate for the app: when created, it works out a launch session state from the
 * suppress-auto-home extra or from whether a stored identity exists. It then either forwards
 * straight to Home or inflates a single call-to-action screen. onStart shows that screen, starts a
 * one-time background check of a stored session, and opens Home once the state allows it. Remote
 * keys go through dispatchKeyEvent to focus and press the button, whose focus is drawn with a halo
 * view and a scale animation. The leavingWelcome flag blocks input and repeat navigation once an
 * exit starts, and onStop/onStart clear it again when the activity was only covered rather than
 * finished.
 */
package com.quanebex.visink.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.core.navigation.RootSessionState
import com.quanebex.visink.core.navigation.WelcomeActionCopy
import com.quanebex.visink.core.navigation.WelcomeFlow
import com.quanebex.visink.core.navigation.WelcomeInitialFocusState
import com.quanebex.visink.core.provider.ProviderSessionValidationResult
import com.quanebex.visink.core.session.LaunchSessionState
import com.quanebex.visink.core.session.SessionLifecycle
import com.quanebex.visink.core.session.SessionValidationOutcome
import com.quanebex.visink.ui.common.StatusClockView
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import kotlinx.coroutines.launch
import java.io.IOException

class WelcomeActivity : AppCompatActivity() {
    /**
     * Resolved on first use; the cast requires the application object to be a VisInkApplication,
     * or it throws ClassCastException.
     */
    private val sessionClient by lazy {
        (applicationContext as VisInkApplication).runtime.defaultComposition.runtimeServices.sessionClient
    }
    /**
     * Validating is shown to the button label as SignedIn, but it keeps shouldAutoOpenHome false
     * until validation replaces it.
     */
    private var launchSessionState: LaunchSessionState = LaunchSessionState.SignedOut
    /**
     * Set once an exit toward the next screen starts; it disables the button, swallows keys and
     * stops a second navigation.
     */
    private var leavingWelcome = false
    /**
     * Set in onStop when an exit left this activity alive underneath, and consumed by the next
     * onStart so the screen becomes usable again.
     */
    private var restoreAfterCoveredLeave = false
    /**
     * Keeps the network validation to one run per instance even though onStart repeats; it is set
     * only after a stored identity is found.
     */
    private var validationAttempted = false
    /**
     * Focus halo and scale are drawn only while this is true, so the button can hold focus and
     * still look plain until the first D-pad press.
     */
    private var ctaVisualActivated = false

    private lateinit var rootView: View
    private lateinit var ctaButton: View
    private lateinit var ctaHalo: WelcomeFocusHaloView
    private lateinit var ctaLabel: TextView
    private lateinit var statusClock: StatusClockView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.color.welcome_bg_floor)
        // The suppress extra forces SignedOut, so the welcome screen shows even when a stored
        // session exists; otherwise the state comes from whether an identity is stored.
        launchSessionState = if (intent.getBooleanExtra(EXTRA_SUPPRESS_AUTO_HOME, false)) {
            LaunchSessionState.SignedOut
        } else {
            debugSessionOverride() ?: SessionLifecycle.restore(
                hasStoredSession = sessionClient.loadIdentity() != null,
            ).state
        }
        // When this is not the task's root activity, it closes at once with no transition and
        // never builds its layout.
        if (!isTaskRoot) {
            finish()
            overridePendingTransition(0, 0)
            return
        }
        // Checked before inflating so no layout is drawn on a direct jump to Home; a Validating
        // state never passes this check.
        if (shouldAutoOpenHome()) {
            openHomeAndFinish()
            return
        }
        inflateWelcomeContent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The new intent is stored, but its extras are not read again for the session state; only
        // the visible content is refreshed.
        if (leavingWelcome || isFinishing || !welcomeContentReady || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        presentWelcomeContent()
    }

    override fun onStart() {
        super.onStart()
        // Clearing leavingWelcome here lets presentWelcomeContent re-enable the button and reset
        // the root alpha that the exit fade left at 0.
        if (restoreAfterCoveredLeave && !isFinishing) {
            restoreAfterCoveredLeave = false
            leavingWelcome = false
        }
        if (leavingWelcome || !welcomeContentReady) return
        presentWelcomeContent()
        // Runs after presentation; for a Validating state it starts the coroutine, and
        // maybeAutoOpenHome then covers states that need no validation.
        validateStoredSessionIfNeeded()
        maybeAutoOpenHome()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining window focus puts focus back on the button once content is ready.
        if (acceptsRemoteInput && hasFocus) schedulePrimaryCtaFocus()
    }

    override fun onStop() {
        // Guarded because content may never have been inflated when the activity skipped straight
        // to Home.
        if (::ctaButton.isInitialized) ctaButton.animate().cancel()
        if (leavingWelcome && !isFinishing && welcomeContentReady) restoreAfterCoveredLeave = true
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While leaving or before content exists, confirm and D-pad keys are consumed on both down
        // and up, so nothing else gets focus or a click.
        if ((isConfirmKey(event.keyCode) || isDpadDirection(event.keyCode)) && (leavingWelcome || !welcomeContentReady)) return true
        if (!welcomeContentReady) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            val key = event.keyCode
            // Only ACTION_DOWN clicks; the matching ACTION_UP falls through to super.
            if (isConfirmKey(key) && acceptsRemoteInput) {
                requestPrimaryCtaFocus(animate = false)
                ctaButton.performClick()
                return true
            }
            if (isDpadDirection(key) && acceptsRemoteInput) {
                val wasVisualActive = ctaVisualActivated
                ctaVisualActivated = true
                // The first direction press always focuses and turns on the visuals; later presses
                // refocus only when WelcomeFlow says so for the current focus. Every direction key
                // is consumed, so focus never moves off the button.
                if (WelcomeFlow.shouldFocusPrimary(ctaButton.hasFocus()) || !wasVisualActive) {
                    requestPrimaryCtaFocus(animate = true)
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun inflateWelcomeContent() {
        // Idempotent: assigning rootView is what makes welcomeContentReady true, so a second call
        // returns early.
        if (welcomeContentReady || leavingWelcome) return
        setContentView(R.layout.activity_welcome)
        rootView = findViewById(R.id.welcome_root)
        ctaButton = findViewById(R.id.welcome_cta)
        ctaHalo = findViewById(R.id.welcome_cta_halo)
        ctaLabel = findViewById(R.id.welcome_cta_label)
        statusClock = findViewById(R.id.welcome_status_clock)
        ctaVisualActivated = debugFocusOverride() == WelcomeInitialFocusState.PrimaryAction
        ctaButton.setOnClickListener { onCtaPressed() }
        // Focus visuals follow both real focus and ctaVisualActivated, so focus gained by
        // scheduling alone stays visually plain.
        ctaButton.setOnFocusChangeListener { _, hasFocus ->
            renderCtaFocus(hasFocus && ctaVisualActivated)
        }
        // The halo needs the button's laid-out bounds: sync now if they exist, otherwise a
        // one-shot listener syncs after the first layout pass and removes itself.
        if (ctaButton.isLaidOut && !ctaButton.isLayoutRequested) {
            ctaHalo.syncToButton(ctaButton)
        } else {
            ctaButton.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    ctaHalo.syncToButton(ctaButton)
                }
            })
        }
        // The same is done for the halo's own layout, so whichever view finishes layout last
        // triggers a sync with both measured.
        if (ctaHalo.isLaidOut && !ctaHalo.isLayoutRequested) {
            ctaHalo.syncToButton(ctaButton)
        } else {
            ctaHalo.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    ctaHalo.syncToButton(ctaButton)
                }
            })
        }
    }

    private fun presentWelcomeContent() {
        if (!welcomeContentReady) return
        // Cancels and resets the 0-alpha fade from onCtaPressed in case the user came back after
        // leaving.
        rootView.animate().cancel()
        rootView.alpha = 1f
        renderCtaForSession()
        bindStatusClock()
        // Resets the visual flag each time, so focus visuals stay off again until the next D-pad
        // press.
        ctaVisualActivated = debugFocusOverride() == WelcomeInitialFocusState.PrimaryAction
        schedulePrimaryCtaFocus()
    }

    private fun renderCtaForSession() {
        ctaButton.visibility = View.VISIBLE
        ctaHalo.visibility = View.VISIBLE
        ctaButton.isEnabled = !leavingWelcome
        ctaButton.isClickable = !leavingWelcome
        ctaButton.isFocusable = true
        ctaButton.isFocusableInTouchMode = true
        // WelcomeFlow picks the label from the mapped root state, in which Validating counts as
        // SignedIn.
        val labelRes = when (WelcomeFlow.presentation(launchSessionState.toRootSessionState()).actionCopy) {
            WelcomeActionCopy.Login -> R.string.welcome_action_login
            WelcomeActionCopy.Enter -> R.string.welcome_action_enter
        }
        ctaLabel.setText(labelRes)
        ctaButton.contentDescription = getString(labelRes)
        // Posted so the halo is synced on a later main-thread pass, after the label change has had
        // a chance to change the button's size.
        ctaButton.post { ctaHalo.syncToButton(ctaButton) }
    }

    private fun renderCtaFocus(hasFocus: Boolean, animate: Boolean = true) {
        ctaHalo.setFocusedState(hasFocus, animate)
        val targetScale = if (hasFocus) FOCUSED_CTA_SCALE else 1f
        // Cancelling first keeps an older animation from finishing last; for example, focus in
        // scales 1f to 1.04f over 220 ms and focus out goes back to 1f over 180 ms.
        ctaButton.animate().cancel()
        if (!animate) {
            ctaButton.scaleX = targetScale
            ctaButton.scaleY = targetScale
            return
        }
        ctaButton.animate()
            .scaleX(targetScale)
            .scaleY(targetScale)
            .setDuration(if (hasFocus) FOCUS_IN_DURATION_MS else FOCUS_OUT_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun onCtaPressed() {
        if (!acceptsRemoteInput) return
        // The activity is not finished on this path, so onStop will mark restoreAfterCoveredLeave
        // and a later onStart can reopen it.
        leavingWelcome = true
        ctaButton.isEnabled = false
        ctaButton.isClickable = false
        // Fades the whole screen to 0 over 120 ms, then navigates using the mapped session state.
        rootView.animate()
            .alpha(0f)
            .setDuration(120L)
            .withEndAction {
                // Skips navigation if the activity closed during the fade.
                if (!isDestroyed && !isFinishing) {
                    AndroidRootNavigator.openWelcomeDestination(
                        this,
                        launchSessionState.toRootSessionState(),
                        homePreview = false,
                    )
                    @Suppress("DEPRECATION")
                    overridePendingTransition(R.anim.activity_fade_in_soft, R.anim.activity_fade_out_soft)
                }
            }
            .start()
    }

    private fun schedulePrimaryCtaFocus() {
        if (!acceptsRemoteInput) return
        // Deferred with post so the request runs after the current callback returns.
        ctaButton.post { requestPrimaryCtaFocus(animate = false) }
    }

    private fun requestPrimaryCtaFocus(animate: Boolean) {
        if (!acceptsRemoteInput) return
        if (!ctaButton.hasFocus()) {
            // In touch mode, requestFocusFromTouch also leaves touch mode; plain requestFocus is
            // the fallback if focus still isn't held.
            if (ctaButton.isInTouchMode) ctaButton.requestFocusFromTouch()
            if (!ctaButton.hasFocus()) ctaButton.requestFocus()
        }
        ctaHalo.syncToButton(ctaButton)
        renderCtaFocus(ctaButton.hasFocus() && ctaVisualActivated, animate = animate)
    }

    private fun validateStoredSessionIfNeeded() {
        // Runs only for a Validating state that has not yet been checked.
        if (validationAttempted || !isValidating) return
        // With no stored identity, the state drops to SignedOut and the welcome shows;
        // validationAttempted stays false.
        val identity = sessionClient.loadIdentity() ?: run {
            launchSessionState = LaunchSessionState.SignedOut
            showUnsignedWelcome()
            return
        }
        validationAttempted = true
        lifecycleScope.launch {
            val outcome = try {
                // Valid maps to Valid, while Invalid and Missing both become Rejected.
                when (WelcomeAcceptanceOverrides.validate(identity) { sessionClient.validateStoredSession() }) {
                    ProviderSessionValidationResult.Valid -> SessionValidationOutcome.Valid
                    ProviderSessionValidationResult.Invalid,
                    ProviderSessionValidationResult.Missing -> SessionValidationOutcome.Rejected
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                // Rethrown so the lifecycleScope cancellation on destroy is not turned into a
                // validation result; IOException counts as a transport failure, and any other
                // error counts as an invalid response.
                throw error
            } catch (_: IOException) {
                SessionValidationOutcome.TransportFailure
            } catch (_: Throwable) {
                SessionValidationOutcome.InvalidResponse
            }
            val decision = SessionLifecycle.resolveValidation(outcome)
            // The state is stored even when the screen is already leaving; only the UI follow-up
            // is skipped.
            launchSessionState = decision.state
            if (isDestroyed || isFinishing || leavingWelcome) return@launch
            if (shouldAutoOpenHome()) openHomeAndFinish() else showUnsignedWelcome()
        }
    }

    private fun shouldAutoOpenHome(): Boolean {
        // A stored session opens Home only once the server has accepted it (Validating reads as
        // SignedIn otherwise, and the check in onStart would never run).
        return !isValidating && WelcomeFlow.shouldAutoOpenHome(launchSessionState.toRootSessionState(), hasDebugSessionOverride)
    }

    private val welcomeContentReady: Boolean
        get() = ::rootView.isInitialized

    private fun maybeAutoOpenHome() {
        if (!shouldAutoOpenHome()) return
        openHomeAndFinish()
    }

    /**
     * Always opens with SignedIn whatever launchSessionState holds, and finishes, so unlike the
     * button path there is nothing to restore.
     */
    private fun openHomeAndFinish() {
        if (leavingWelcome) return
        leavingWelcome = true
        AndroidRootNavigator.openWelcomeDestination(
            this,
            RootSessionState.SignedIn,
            homePreview = false,
        )
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    private fun showUnsignedWelcome() {
        if (isDestroyed || isFinishing || leavingWelcome) return
        // Inflates if needed but presents only once started; otherwise the next onStart presents
        // it.
        inflateWelcomeContent()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) presentWelcomeContent()
    }

    private fun bindStatusClock() {
        statusClock.setOverrideText(null)
    }

    private val hasDebugSessionOverride: Boolean
        get() = debugSessionOverride() != null

    /**
     * Returning null leaves the initial focus visuals off.
     */
    private fun debugFocusOverride(): WelcomeInitialFocusState? {
        return null
    }

    /**
     * Returning null makes hasDebugSessionOverride false, so the session state comes from the
     * intent and stored identity only.
     */
    private fun debugSessionOverride(): LaunchSessionState? {
        return null
    }

    private fun isConfirmKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    }

    private fun isDpadDirection(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
    }

    private fun LaunchSessionState.toRootSessionState(): RootSessionState {
        return when (this) {
            LaunchSessionState.SignedOut -> RootSessionState.SignedOut
            LaunchSessionState.SignedIn,
            LaunchSessionState.Validating -> RootSessionState.SignedIn
        }
    }

    private val isValidating: Boolean
        get() = launchSessionState == LaunchSessionState.Validating

    private val acceptsRemoteInput: Boolean
        get() = welcomeContentReady &&
            !leavingWelcome &&
            ctaButton.isEnabled &&
            ctaButton.visibility == View.VISIBLE

    companion object {
        /**
         * Of these keys, this class reads only EXTRA_SUPPRESS_AUTO_HOME.
         */
        const val EXTRA_SESSION_STATE = "welcome_session_state"
        const val EXTRA_FOCUS_STATE = "welcome_focus_state"
        const val EXTRA_HOME_PREVIEW = "welcome_home_preview"
        const val EXTRA_CLOCK_TEXT = "welcome_clock_text"
        const val EXTRA_SUPPRESS_AUTO_HOME = "welcome_suppress_auto_home"

        /**
         * The focused button grows by 4% in each direction.
         */
        private const val FOCUSED_CTA_SCALE = 1.04f
        private const val FOCUS_IN_DURATION_MS = 220L
        private const val FOCUS_OUT_DURATION_MS = 180L
    }
}
