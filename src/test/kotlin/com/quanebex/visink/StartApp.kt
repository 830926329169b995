package com.quanebex.visink

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.RuntimeEnvironment
import com.quanebex.visink.stubs.MediaServerStandIn
import com.quanebex.visink.stubs.ReleasesStandIn
import java.io.File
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
 * writes a screenshot. Lines on standard input drive it: up, down, left, right, ok, back, `type <text>`; an empty
 * line or the end of input stops it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // A TV has no touch mode: focus goes where the app asks, as with a remote.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        stack.addLast(Robolectric.buildActivity(launcherClass, launch).setup().also { trackFocus(it.get()) })
        val screenshot = File(System.getProperty("visink.screenshot", "target/start-app.png"))
        val input = System.`in`.bufferedReader()
        while (true) {
            val activity = settle()
            printScreen(activity)
            saveScreenshot(activity, screenshot)
            val line = input.readLine()?.trim().orEmpty()
            if (line.isEmpty()) break
            drive(activity, line)
        }
    }

    /** The started activities, the shown one last, as Android's task keeps them. */
    private val stack = ArrayDeque<ActivityController<out Activity>>()

    /** Lets queued work run, follows any activity the shown one started, and returns to its caller when it finishes. */
    private fun settle(): Activity {
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            val current = stack.last().get()
            val next: Intent? = shadowOf(current).nextStartedActivity
            if (next != null) {
                if (current.isFinishing) stack.removeLast().pause().stop().destroy() else stack.last().pause().stop()
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                stack.addLast(Robolectric.buildActivity(cls, next).setup().also { trackFocus(it.get()) })
            } else if (current.isFinishing && stack.size > 1) {
                val finished = stack.removeLast().pause().stop()
                val caller = stack.last()
                runCatching { shadowOf(caller.get()).receiveResult(finished.intent, shadowOf(current).resultCode, shadowOf(current).resultIntent) }
                finished.destroy()
                caller.restart().resume()
            }
        }
        return stack.last().get()
    }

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
        val focusDirections = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )
        val key = keys[line.lowercase()]
        when {
            key != null -> {
                // Android's view root moves focus on an arrow key no view handled; dispatchKeyEvent alone does not.
                if (!activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))) {
                    focusDirections[key]?.let { activity.currentFocus?.focusSearch(it)?.requestFocus(it) }
                }
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            }
            // Types into the field being edited, then presses the keyboard's Done, as a user would.
            line.startsWith("type ") -> (activity.currentFocus as? EditText)?.run {
                setText(line.removePrefix("type "))
                onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            else -> println("Keys: up, down, left, right, ok, back, type <text>; an empty line stops.")
        }
    }

    companion object {
        /** Entry for `exec:java`, which keeps standard input attached. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val media = MediaServerStandIn().apply { start() }
            val releases = ReleasesStandIn().apply { start() }
            System.setProperty("visink.update.releasesUrl", releases.releasesUrl)
            println("Media server stand-in: ${media.baseUrl}  sign in as ${media.userName} / ${media.password}")
            println("Releases stand-in:     ${releases.releasesUrl}")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
