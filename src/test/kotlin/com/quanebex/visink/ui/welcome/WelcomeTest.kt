/*
 * Robolectric tests start WelcomeActivity with the launcher intent. Signed out, it offers login
 * and opens LoginActivity on a center press. With a stored session it forwards to MainActivity and
 * finishes. When the server rejects the stored session, it drops the session and stays on the
 * signed-out screen. With the diagnostic probe extra it stays open while observability and Sentry
 * remain off. MediaServerRule supplies the server, signIn stores a session, and revokeTokens makes
 * that session fail.
 */
package com.quanebex.visink.ui.welcome

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.R
import com.quanebex.visink.core.observability.AppObservability
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.waitUntil
import io.sentry.Sentry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @get:Rule val media = MediaServerRule()

    /**
     * The package manager's launch intent starts the welcome screen the way a home screen would,
     * and the !! fails the test if the package declares none.
     */
    private fun launcherIntent(): Intent = RuntimeEnvironment.getApplication().let {
        it.packageManager.getLaunchIntentForPackage(it.packageName)!!
    }

    private fun launch(intent: Intent = launcherIntent()) =
        Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()

    @Test
    fun signedOutLaunchShowsWelcomeAndOkOpensLogin() {
        val welcome = launch()
        assertEquals(welcome.getString(R.string.welcome_action_login), welcome.findViewById<TextView>(R.id.welcome_cta_label).text.toString())
        welcome.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // Advances the main looper by 500 ms of fake time, so that a delayed reaction to the
        // center press can run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(LoginActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertFalse(welcome.isFinishing)
    }

    @Test
    fun storedSessionPassesStraightToHome() {
        assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())
        val welcome = launch()
        // peekNextStartedActivity does not remove the intent, so the next line can still read it.
        waitUntil("Home started") { shadowOf(welcome).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun aRejectedStoredSessionDropsToSignedOutWelcome() {
        assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())
        media.server.revokeTokens()
        val welcome = launch()
        val label = welcome.findViewById<TextView>(R.id.welcome_cta_label)
        waitUntil("signed-out welcome") { label.text.toString() == welcome.getString(R.string.welcome_action_login) }
        // A null identity shows that the rejected session was dropped rather than kept unused.
        assertNull(media.runtime.currentSessionIdentity())
        assertNull(shadowOf(welcome).nextStartedActivity)
        assertFalse(welcome.isFinishing)
    }

    @Test
    fun diagnosticProbeExtraLeavesSentryOffWithThePlaceholderAddress() {
        val welcome = launch(launcherIntent().putExtra(AppObservability.EXTRA_DIAGNOSTIC_PROBE, true))
        assertFalse(welcome.isFinishing)
        assertFalse(AppObservability.isEnabled())
        // With the placeholder address the status reason is missing_or_invalid_dsn, and a
        // requested probe returns false instead of running.
        assertEquals("missing_or_invalid_dsn", AppObservability.status().reason)
        assertFalse(AppObservability.runDiagnosticProbeIfRequested(requested = true))
        assertFalse(Sentry.isEnabled())
    }
}
