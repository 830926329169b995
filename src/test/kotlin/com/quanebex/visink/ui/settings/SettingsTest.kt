/*
 * Robolectric tests drive the settings screen of MainActivity. They cover opening it from login
 * and from the home account menu, keeping a toggle, a picker and a slider across a fresh activity,
 * switching language with recreation, clearing the cache, the notices overlay, the update flow
 * against a local releases server, and returning a top navigation choice as an activity result.
 * Most tests build MainActivity in settings mode through createSettingsIntent, click views by id,
 * then read the outcome from views, started intents or the activity result. The companion starts
 * one ReleasesStandIn for the whole class and publishes its address as a system property before
 * the first test runs.
 */
package com.quanebex.visink.ui.settings

import android.app.Activity
import android.content.Intent
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.quanebex.visink.MainActivity
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.R
import com.quanebex.visink.core.navigation.PrimaryPage
import com.quanebex.visink.stubs.ReleasesStandIn
import com.quanebex.visink.ui.login.LoginActivity
import com.quanebex.visink.waitUntil
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val media = MediaServerRule()

    /**
     * This is a getter, so each use fetches the application of the test that is running instead of
     * one cached from another test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * can be clicked when it is returned.
     */
    private fun openSettings(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, MainActivity.createSettingsIntent(app)).setup().get()

    /**
     * performClick returns true only when a click listener ran, so the assertion fails on a view
     * that has no handler.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Both halves of the key press are sent, as a remote sends them, because key handling may act
     * on either the down or the up event.
     */
    private fun Activity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * The !! make a missing intent or component fail the test at once, before the class name and
     * the settings-mode extra are compared.
     */
    private fun assertSettingsIntent(intent: Intent?) {
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_SETTINGS_MODE, false))
    }

    @Test
    fun settingsOpenFromLoginSignedOutAndFromTheHomeAccountMenu() {
        // Login runs with no session, so this half shows that settings open while signed out, and
        // the shown appearance rail item proves the settings layout came up.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()
        login.click(R.id.login_settings)
        val fromLogin = shadowOf(login).nextStartedActivity
        assertSettingsIntent(fromLogin)
        val signedOut = Robolectric.buildActivity(MainActivity::class.java, fromLogin).setup().get()
        assertTrue(signedOut.findViewById<View>(R.id.settings_rail_appearance).isShown)

        // Home is built only after signIn has stored a session with the media server.
        media.signIn()
        val home = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createHomeIntent(app)).setup().get()
        home.click(R.id.primary_avatar)
        // The menu row may not exist right after the avatar click, so the test polls until it is
        // found before clicking it.
        waitUntil("account menu") { home.findViewById<View>(R.id.account_menu_row_settings) != null }
        home.click(R.id.account_menu_row_settings)
        assertSettingsIntent(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun aToggleAPickerAndTheSubtitleSizeAreSavedAndReadBackOnTheNextStart() {
        // Two separate activities are used so that every value checked on next must have been
        // saved by first, not merely held in memory.
        val first = openSettings()
        first.click(R.id.settings_rail_playback)
        val hardwareWas = first.findViewById<View>(R.id.settings_toggle_hardware).isSelected
        first.click(R.id.settings_hardware_decode_row)
        first.click(R.id.settings_seek_step_row)
        first.click(R.id.settings_selection_option_3) // 30 s
        first.click(R.id.settings_subtitle_size_row)
        val slider = first.findViewById<android.widget.SeekBar>(R.id.settings_subtitle_slider)
        // The test reads the shown percentage as progress plus 50, and two DPAD_RIGHT presses are
        // expected to add exactly 2: progress 50 is read as 100 % and must end as 102 %.
        val startPercent = slider.progress + 50
        for (code in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)) {
            slider.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            slider.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // Runs the tasks posted to the main looper, so a save queued by the key presses finishes
        // before the second activity reads the settings.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val next = openSettings()
        next.click(R.id.settings_rail_playback)
        // Comparing against the negation of the earlier state makes the check hold whatever the
        // default was.
        assertEquals(!hardwareWas, next.findViewById<View>(R.id.settings_toggle_hardware).isSelected)
        assertEquals(next.getString(R.string.settings_seek_step_value, 30L), next.text(R.id.settings_seek_step_value))
        assertEquals(next.getString(R.string.settings_subtitle_size_value, startPercent + 2), next.text(R.id.settings_subtitle_size_value))
    }

    @Test
    fun pickingALanguageAppliesItsLocaleAndTheRecreatedScreenKeepsItsPlace() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false) // a TV, so focus lands as with a remote
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createSettingsIntent(app)).setup()
        // Focus is put on the language row first, so that after recreation the test can check that
        // focus came back to the same row.
        controller.get().findViewById<View>(R.id.settings_language_row).requestFocus()
        controller.get().click(R.id.settings_language_row)
        controller.get().click(R.id.settings_selection_option_4) // Japanese
        // substringBefore('-') accepts a tag with a region, such as ja-JP, as well as a plain ja.
        assertEquals("ja", AppCompatDelegate.getApplicationLocales().toLanguageTags().substringBefore('-'))
        RuntimeEnvironment.setQualifiers("+ja") // the configuration takes the app's locale, as on a device
        controller.recreate() // as the system does on a locale change
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Both strings come from the Japanese resources, which shows that the recreated screen
        // uses the new locale and still reads back the chosen language.
        assertEquals("日本語", controller.get().text(R.id.settings_language_value))
        assertEquals("外観", controller.get().text(R.id.settings_rail_appearance_label))
        assertTrue(controller.get().findViewById<View>(R.id.settings_language_row).isFocused)
    }

    @Test
    fun clearingTheCacheShowsItsSizeConfirmsAndEmptiesIt() {
        // 300 000 bytes under cacheDir/artwork give the size readout something other than zero to
        // show, and a file whose deletion can be checked.
        val cached = File(app.cacheDir, "artwork/poster.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000)) }
        val settings = openSettings()
        settings.click(R.id.settings_rail_general)
        // The expected text is computed the same way, by summing every file under cacheDir,
        // because other files may already sit in the cache.
        assertEquals(Formatter.formatShortFileSize(settings, app.cacheDir.walk().filter { it.isFile }.sumOf { it.length() }), settings.text(R.id.settings_clear_cache_value))
        settings.click(R.id.settings_clear_cache_row)
        // Clearing waits for a confirmation in an overlay, and the overlay is polled until it is
        // GONE before the toast and the file are checked.
        assertTrue(settings.findViewById<View>(R.id.settings_clear_cache_overlay).isShown)
        settings.click(R.id.settings_clear_cache_confirm)
        waitUntil("cache cleared") { settings.findViewById<View>(R.id.settings_clear_cache_overlay).visibility == View.GONE }
        assertEquals(settings.getString(R.string.settings_clear_cache_done), ShadowToast.getTextOfLatestToast())
        assertTrue(!cached.exists())
    }

    @Test
    fun theThirdPartyNoticesOpenAndBackClosesThem() {
        val settings = openSettings()
        settings.click(R.id.settings_rail_about)
        settings.click(R.id.settings_about_third_party_row)
        assertTrue(settings.findViewById<View>(R.id.settings_about_notices_overlay).isShown)
        assertTrue(settings.text(R.id.settings_about_notices_text).isNotBlank())
        // Back must close only the overlay: the overlay turns GONE while the activity does not
        // start finishing.
        settings.key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.settings_about_notices_overlay).visibility)
        assertTrue(!settings.isFinishing)
    }

    /**
     * Both update tests share these steps: allow installs, fake an installed split that carries
     * arm64-v8a native libraries, open About, wait for the offer and confirm it.
     */
    private fun checkAndConfirmUpdate(settings: MainActivity) {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The installed package as a device has it: an APK split that ships arm64-v8a native libraries.
        val split = File("target/installed-split.apk").absoluteFile
        ZipOutputStream(split.outputStream()).use { it.putNextEntry(ZipEntry("lib/arm64-v8a/libvlc.so")); it.closeEntry() }
        // Pointing splitSourceDirs at the zip makes the running app report this split as
        // installed.
        app.applicationInfo.splitSourceDirs = arrayOf(split.path)
        settings.click(R.id.settings_rail_about)
        settings.click(R.id.settings_about_update_row)
        waitUntil("update offered") { settings.findViewById<View>(R.id.settings_about_update_primary).isShown }
        assertTrue(settings.text(R.id.settings_about_update_message).contains(ReleasesStandIn.VERSION))
        settings.click(R.id.settings_about_update_primary)
    }

    @Test
    fun anUpdateIsCheckedDownloadedAndHandedToTheInstaller() {
        val settings = openSettings()
        checkAndConfirmUpdate(settings)
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in started as
        // soon as one appears.
        waitUntil("installer started") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertFalse("the dialog leaves the screen to the installer", settings.findViewById<View>(R.id.settings_about_update_modal).isShown)
    }

    @Test
    fun aDownloadWithAWrongChecksumIsRefused() {
        releases.wrongChecksum = true
        try {
            val settings = openSettings()
            checkAndConfirmUpdate(settings)
            waitUntil("failure shown") { settings.text(R.id.settings_about_update_message) == settings.getString(R.string.settings_about_update_failed_download) }
            // After a refused checksum, no installer activity may have been started.
            assertEquals(null, shadowOf(app).nextStartedActivity)
        } finally {
            releases.wrongChecksum = false
        }
    }

    @Test
    fun aTopNavigationChoiceIsReturnedToTheCaller() {
        val settings = openSettings()
        // Choosing a top navigation page from settings must finish it with RESULT_OK, with the
        // page carried in the result intent and read back through selectedPrimaryPage.
        settings.click(R.id.primary_nav_search)
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertEquals(PrimaryPage.Search, MainActivity.selectedPrimaryPage(shadowOf(settings).resultIntent))
    }

    companion object {
        /**
         * lateinit: it is assigned in startReleases before any test runs, then used by the
         * checksum test and by stopReleases.
         */
        private lateinit var releases: ReleasesStandIn

        @BeforeClass @JvmStatic
        fun startReleases() {
            releases = ReleasesStandIn().apply { start() }
            System.setProperty("visink.update.releasesUrl", releases.releasesUrl)
        }

        @AfterClass @JvmStatic
        fun stopReleases() = releases.stop()
    }
}
