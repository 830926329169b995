package com.quanebex.visink

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.RuntimeEnvironment
import com.quanebex.visink.stubs.MediaServerStandIn
import com.quanebex.visink.stubs.ReleasesStandIn
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the media-server and releases stand-ins, then runs the app in Robolectric
 * as Android does (the Application from the manifest, then the launcher activity), prints what the screen shows and
 * writes a screenshot. Lines on standard input drive it: up, down, left, right, ok, hold, back, `type <text>`; an
 * empty line or the end of input stops it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // A TV has no touch mode: focus goes where the app asks, as with a remote.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val context = RuntimeEnvironment.getApplication()
        systemQualifiers = RuntimeEnvironment.getQualifiers()
        // Installed as Android installs it: an APK split ships the native libraries for the ABI the device reports.
        val split = File("target/installed-split.apk").absoluteFile.apply { parentFile.mkdirs() }
        ZipOutputStream(split.outputStream()).use { it.putNextEntry(ZipEntry("lib/${Build.SUPPORTED_ABIS[0]}/libvlc.so")); it.closeEntry() }
        context.applicationInfo.splitSourceDirs = arrayOf(split.path)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        stack.addLast(Robolectric.buildActivity(launcherClass, launch).setup().also { trackFocus(it.get()) })
        val screenshot = File(System.getProperty("visink.screenshot", "target/start-app.png"))
        val input = System.`in`.bufferedReader()
        while (true) {
            val activity = settle()
            if (activity.isFinishing) {
                println("== The app's last screen finished: Android shows the launcher.")
                break
            }
            printScreen(activity)
            saveScreenshot(activity, screenshot)
            val line = input.readLine()?.trim().orEmpty()
            if (line.isEmpty()) break
            drive(activity, line)
        }
    }

    /** The started activities, the shown one last, as Android's task keeps them. */
    private val stack = ArrayDeque<ActivityController<out Activity>>()

    /** The device's own qualifiers (its locale among them), and the app's locales the shown screens are in. */
    private var systemQualifiers = ""
    private var appliedLocales = ""

    /** Screens that were below the shown one when the app's locales changed: Android relaunches them on their return. */
    private val relaunch = mutableSetOf<ActivityController<out Activity>>()

    /**
     * Lets queued work run, follows the activities the shown one started (all of them, in order), applies a change of
     * the app's locales, and returns to the caller when the shown one finishes.
     */
    private fun settle(): Activity {
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            val current = stack.last().get()
            // Robolectric hands the started intents back last first.
            val started = generateSequence { shadowOf(current).nextStartedActivity }.toList().asReversed()
            if (started.isNotEmpty()) {
                if (current.isFinishing) stack.removeLast().pause().stop().destroy() else stack.last().pause().stop()
                started.forEachIndexed { i, next -> if (i > 0) stack.last().pause().stop(); launch(next) }
            } else if (current.isFinishing && stack.size > 1) {
                val finished = stack.removeLast().pause().stop()
                val caller = stack.last()
                runCatching { shadowOf(caller.get()).receiveResult(finished.intent, shadowOf(current).resultCode, shadowOf(current).resultIntent) }
                finished.destroy()
                caller.restart().resume()
                if (relaunch.remove(caller)) recreate(caller)
            }
            // Under Robolectric setApplicationLocales only stores the locales; the device applies them and recreates.
            val locales = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            if (locales != appliedLocales) {
                appliedLocales = locales
                relaunch += stack.dropLast(1)
                RuntimeEnvironment.setQualifiers(if (locales.isEmpty()) systemQualifiers else "+b+" + locales.substringBefore(',').replace('-', '+'))
                recreate(stack.last())
            }
        }
        return stack.last().get()
    }

    /**
     * Starts [intent] as Android's task does: CLEAR_TASK finishes the screens below, CLEAR_TOP returns to the screen of
     * that class (SINGLE_TOP hands it the intent), and a screen of another app is shown as its intent over the app.
     */
    private fun launch(intent: Intent) {
        val own = intent.component?.takeIf { it.packageName == RuntimeEnvironment.getApplication().packageName }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) stack.removeLast().destroy()
        val existing = stack.indexOfLast { it.get().javaClass.name == own?.className }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && existing >= 0) {
            while (stack.size > existing + 1) stack.removeLast().destroy()
            if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                stack.last().restart().newIntent(intent).resume()
                if (relaunch.remove(stack.last())) recreate(stack.last())
                return
            }
            stack.removeLast().destroy()
        }
        @Suppress("UNCHECKED_CAST")
        val cls = (if (own != null) Class.forName(own.className) else Activity::class.java) as Class<Activity>
        stack.addLast(Robolectric.buildActivity(cls, intent).setup().also { if (own == null) showSystemScreen(it.get(), intent) else trackFocus(it.get()) })
    }

    /** The system's screen (the installer, the unknown-sources switch): what it was started with, and that switch. */
    private fun showSystemScreen(activity: Activity, intent: Intent) {
        val switch = if (intent.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) "" else
            "\nAllow from this source: ${if (activity.packageManager.canRequestPackageInstalls()) "on" else "off"}"
        activity.setContentView(TextView(activity).apply { text = "System screen: ${intent.action}  type ${intent.type}  data ${intent.data}$switch" })
    }

    /** Recreates the screen for the configuration the app's locales gave, as Android relaunches it. */
    private fun recreate(controller: ActivityController<out Activity>) = trackFocus(controller.configurationChange().visible().get())

    /** Robolectric's Activity.getCurrentFocus reads a field only tests set: keep it on the focused view, as Android does. */
    private fun trackFocus(activity: Activity): Activity = activity.apply {
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(this).setCurrentFocus(now) }
        shadowOf(this).setCurrentFocus(window.decorView.findFocus())
    }

    private fun printScreen(activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) {
                val focus = if (view.isFocused) "  <- focus" else ""
                println("  ${view.text.toString().replace('\n', ' ')}$focus")
            } else if (view.isFocused) {
                println("  [${activity.resources.runCatching { getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)}]  <- focus")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
    }

    private fun saveScreenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val width = root.width.takeIf { it > 0 } ?: return
        val bitmap = Bitmap.createBitmap(width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }

    private fun drive(activity: Activity, line: String) {
        val keys = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        )
        val key = keys[line.lowercase()]
        when {
            // On the unknown-sources screen OK flips its switch for this app, as the user does there.
            line == "ok" && activity.javaClass == Activity::class.java && activity.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
                shadowOf(activity.packageManager).setCanRequestPackageInstalls(!activity.packageManager.canRequestPackageInstalls())
                showSystemScreen(activity, activity.intent)
            }
            key != null -> activity.press(key)
            // OK held down past the long-press timeout before it is let go, as a remote sends it.
            line == "hold" -> {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout().toLong()))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
            }
            // Types into the field being edited, then presses the keyboard's action key the field declares (its
            // imeOptions; Done when it declares none), as a TV keyboard does.
            line.startsWith("type ") -> (activity.currentFocus as? EditText)?.run {
                setText(line.removePrefix("type "))
                onEditorAction((imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { it != EditorInfo.IME_ACTION_UNSPECIFIED } ?: EditorInfo.IME_ACTION_DONE)
            }
            else -> println("Keys: up, down, left, right, ok, hold, back, type <text>; an empty line stops.")
        }
    }

    companion object {
        /** Entry for `exec:java`, which keeps standard input attached. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val media = MediaServerStandIn().apply { start() }
            val releases = ReleasesStandIn(wrongChecksum = java.lang.Boolean.getBoolean("visink.releases.wrongChecksum")).apply { start() }
            System.setProperty("visink.update.releasesUrl", releases.releasesUrl)
            println("Media server stand-in: ${media.baseUrl}  sign in as ${media.userName} / ${media.password}")
            println("Releases stand-in:     ${releases.releasesUrl}")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
