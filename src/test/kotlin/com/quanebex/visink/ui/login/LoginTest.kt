package com.quanebex.visink.ui.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.R
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import com.quanebex.visink.waitUntil
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val media = MediaServerRule()
    /**
     * The default composition must have a recent-server gateway; !! throws otherwise.
     */
    private val recents get() = media.runtime.defaultComposition.runtimeServices.recentServersGateway!!
    /**
     * Port 0 makes the OS pick a free port, and use closes the socket at once, so connections
     * there are refused while no other process takes it.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    /** The recent-server store outlives a test (one DataStore per process): start each test empty. */
    @Before
    fun clearRecents() = runBlocking { recents.clearAll() }

    /** Robolectric's Activity.getCurrentFocus reads a field only tests set: keep it on the focused view, as Android does. */
    private fun launch(intent: Intent? = null): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().apply {
        // Keeps the shadow's current focus in step with every focus change, since type reads
        // currentFocus to find the open editor.
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(this).setCurrentFocus(now) }
        // Seeds the field with the focus setup left behind, because the listener only sees later
        // changes.
        shadowOf(this).setCurrentFocus(window.decorView.findFocus())
        // Runs the work posted during setup, such as the first focus or the recent list, before a
        // test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun LoginActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idles so UI changes posted by the click have been applied before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** OK on the field opens its IME; the text replaces what the field held, then the IME's Done closes it. */
    private fun LoginActivity.type(id: Int, text: String) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The click must have moved focus to an EditText; the cast fails otherwise.
        val input = currentFocus as EditText
        input.setText("")
        input.setText(text)
        // After Done the field's label, for example address_text, shows the committed value that
        // the tests assert.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun LoginActivity.connectAndWaitForError() {
        click(R.id.btn_connect)
        // Connecting runs off the main thread, so the error panel is polled for instead of checked
        // once.
        waitUntil("connection error") { findViewById<View>(R.id.error_recovery_panel).visibility == View.VISIBLE }
    }

    @Test
    fun signInOverHttpSavesTheSessionAndStartsHome() {
        val login = launch()
        // The address is typed without a scheme so the http chip decides it.
        login.type(R.id.address_field, media.server.baseUrl.removePrefix("http://"))
        login.click(R.id.chip_http)
        assertEquals(media.server.baseUrl, login.text(R.id.address_text))
        login.type(R.id.username_field, media.server.userName)
        login.type(R.id.password_field, media.server.password)
        login.click(R.id.btn_connect)
        // peek leaves the intent queued so the next line can take and check it.
        waitUntil("Home started") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(media.server.userId, media.runtime.currentSessionIdentity()!!.accountId)
        // Exactly one server is saved, under the URL used and the name the server reports.
        val saved = runBlocking { recents.load() }.single()
        assertEquals(media.server.baseUrl, saved.url)
        assertEquals(media.server.serverName, saved.name)
    }

    @Test
    fun connectReportsAnEmptyFieldAWrongPasswordAndAnUnreachableServer() {
        val login = launch()
        login.type(R.id.address_field, media.server.baseUrl)
        login.click(R.id.btn_connect)
        // Only the address is filled, so the missing-fields message appears at once with no
        // request and no wait.
        assertEquals(login.getString(R.string.login_missing_fields), login.text(R.id.login_field_error))

        login.type(R.id.username_field, media.server.userName)
        login.type(R.id.password_field, "not-the-password")
        login.connectAndWaitForError()
        assertEquals(login.getString(R.string.login_invalid_credentials), login.text(R.id.error_detail))
        // After a failed connect the button is relabelled as a retry.
        assertEquals(login.getString(R.string.login_retry_connect), login.text(R.id.btn_connect))

        // Points at the closed port while keeping the user name typed before.
        login.type(R.id.address_field, "http://127.0.0.1:$closedPort")
        login.type(R.id.password_field, media.server.password)
        login.connectAndWaitForError()
        assertTrue(login.text(R.id.error_detail).isNotBlank())
        // The unreachable server reports an error that is not blank and differs from the
        // credentials message.
        assertNotEquals(login.getString(R.string.login_invalid_credentials), login.text(R.id.error_detail))
        assertNull(media.runtime.currentSessionIdentity())
        // Neither failure stored a session or started another activity.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aRecentServerPrefillsTheFormAndItsBackupLinesShowHealthAndCanBeAddedEditedAndDeleted() {
        val base = media.server.baseUrl
        // The same server reached through localhost, so its health check should succeed.
        val ddns = base.replace("127.0.0.1", "localhost")
        val dead = "http://127.0.0.1:$closedPort"
        runBlocking {
            recents.rememberServer(
                RecentServer(
                    name = "Den", url = base, id = "den", lastUser = media.server.userName, lastConnectedAt = 1L,
                    addresses = listOf(RecentServerAddress("main", base), RecentServerAddress("ddns", ddns), RecentServerAddress("public", dead)),
                    activeAddressId = "main",
                ),
            )
            // Attic has the later lastConnectedAt, and clicking the secondary card below fills
            // Den's address and user, so the cards put the newest first.
            recents.rememberServer(RecentServer(name = "Attic", url = dead, lastUser = "guest", lastConnectedAt = 2L))
        }
        val login = launch()
        waitUntil("recent cards") { login.findViewById<View>(R.id.recent_card_secondary) != null }
        login.click(R.id.recent_card_secondary)
        assertEquals(base, login.text(R.id.address_text))
        assertEquals(media.server.userName, login.text(R.id.username_text))

        val dots = login.findViewById<LinearLayout>(R.id.backup_indicators)
        // Reads which drawable resource each dot's background was created from.
        fun dot(index: Int) = shadowOf(dots.getChildAt(index).background).createdFromResId
        // Three dots, one per address; the second turns ok once the health refresh has reached the
        // server through localhost.
        waitUntil("health refreshed") { dots.childCount == 3 && dot(1) == R.drawable.login_backup_dot_ok }
        // The first dot marks the active address, main, instead of its health.
        assertEquals(R.drawable.login_backup_dot_active, dot(0))
        // The public address points at the closed port, so its dot shows an error.
        assertEquals(R.drawable.login_backup_dot_error, dot(2))

        login.click(R.id.backup_switch_chip)
        // The options list the addresses in their stored order.
        assertEquals(listOf(base, ddns, dead), listOf(R.id.backup_option_main, R.id.backup_option_ddns, R.id.backup_option_public).map { login.text(it) })
        login.click(R.id.backup_add_option)
        // The new address is added at the end of the list.
        login.type(R.id.backup_add_inline_editor, "http://203.0.113.7:8096")

        val edited = "http://198.51.100.2:8096"
        // Focusing the public row first makes the edit and delete actions below apply to that row.
        login.findViewById<View>(R.id.backup_option_public).requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        login.findViewById<View>(R.id.backup_row_edit).requestFocus()
        login.click(R.id.backup_row_edit)
        // The public address is replaced in place by the edited URL.
        login.type(R.id.backup_inline_editor, edited)

        login.findViewById<View>(R.id.backup_option_ddns).requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        login.findViewById<View>(R.id.backup_row_delete).requestFocus()
        // The same focus-then-act sequence deletes the ddns row.
        login.click(R.id.backup_row_delete)

        // ddns removed, public edited in place and the added address last gives base, edited and
        // the new address, in that order.
        waitUntil("backups stored") {
            runBlocking { recents.load() }.first { it.id == "den" }.addresses.map { it.url } ==
                listOf(base, edited, "http://203.0.113.7:8096")
        }
    }

    @Test
    fun addServerWithASavedServerOpensAnEmptyForm() {
        runBlocking { recents.rememberServer(RecentServer(name = "Den", url = media.server.baseUrl, lastUser = media.server.userName, lastConnectedAt = 1L)) }
        // The add-server intent opens with a saved server present.
        val login = launch(LoginActivity.createAddServerIntent(RuntimeEnvironment.getApplication()))
        // Waiting for the recent cards means loading has finished, so the empty fields below are
        // not just unloaded ones.
        waitUntil("recent cards") { login.findViewById<View>(R.id.recent_card_primary) != null }
        assertEquals("", login.text(R.id.address_text))
        assertEquals("", login.text(R.id.server_name_text))
    }

    @Test
    fun deletingACharacterInsideTheTextKeepsTheRest() {
        val login = launch()
        login.type(R.id.username_field, "alice")
        // Reopens the editor on the existing text instead of typing anew.
        login.click(R.id.username_field)
        (login.currentFocus as EditText).text.delete(1, 2)
        // Deleting index 1 of alice removes l, and the label must show aice, so an edit inside the
        // text is mirrored and not only changes at the end.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("aice", login.text(R.id.username_text))
    }

    @Test
    fun settingsButtonStartsTheSettingsIntent() {
        val login = launch()
        login.click(R.id.login_settings)
        // Taken right after the click, since the settings intent starts at once.
        val started = shadowOf(login).nextStartedActivity
        val expected = MainActivity.createSettingsIntent(login)
        assertEquals(expected.component, started.component)
        assertEquals(expected.extras!!.keySet(), started.extras!!.keySet())
        // Extras are compared key by key because Intent and Bundle have no value equality.
        assertTrue(expected.extras!!.keySet().all { expected.extras!!.get(it) == started.extras!!.get(it) })
    }
}
