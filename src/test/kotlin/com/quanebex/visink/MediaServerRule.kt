package com.quanebex.visink

import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.provider.ProviderSessionCredentials
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.quanebex.visink.stubs.MediaServerStandIn
import com.quanebex.visink.stubs.StandInFiles
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/** Runs a media-server stand-in per test and reaches the runtime the app itself built (VisInkApplication). */
class MediaServerRule(libraryFile: String = "media-library.json") : ExternalResource() {
    val server = MediaServerStandIn(libraryFile = libraryFile)
    val runtime: VisInkRuntime get() = (RuntimeEnvironment.getApplication() as VisInkApplication).runtime

    override fun before() = server.start()
    override fun after() {
        server.stop()
        // The app's late results (its requests fail fast once the server is gone) are posted to the main thread:
        // they run here, while this test's application is up, not in the next test's set-up.
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        var quiet = 0
        val deadline = System.currentTimeMillis() + 2_000
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            if (looper.isIdle) quiet++ else { quiet = 0; looper.idleFor(java.time.Duration.ofMillis(20)) }
        }
    }

    /** Signs in as the login screen does: the session client authenticates and commits the session. */
    fun signIn(password: String = server.password, url: String = server.baseUrl): ProviderSessionAuthenticationResult =
        runBlocking {
            runtime.defaultComposition.runtimeServices.sessionClient.authenticateAndCommit(
                ProviderSessionCredentials(server.serverName, url, server.userName, password),
            )
        }
}

/**
 * The stand-in library with its items changed by [edit], written as target/[name].json; returns the library file
 * name a MediaServerStandIn (or MediaServerRule) serves it from.
 */
fun editedLibrary(name: String, edit: (JsonArray) -> Unit): String {
    val library = JsonParser.parseString(StandInFiles.file("media-library.json").readText()).asJsonObject
    edit(library.getAsJsonArray("Items"))
    File(StandInFiles.dir, "../target/$name.json").writeText(library.toString())
    return "../target/$name.json"
}

/** Runs the main looper until [condition] holds (the app's work runs on IO threads and posts back), or fails. */
fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/**
 * A key as the view root delivers it: the activity first, then, for an arrow key no view handled, the framework's
 * focus search (dispatchKeyEvent alone does not move focus); then the queued work runs.
 */
fun android.app.Activity.press(code: Int) {
    val direction = mapOf(
        android.view.KeyEvent.KEYCODE_DPAD_UP to android.view.View.FOCUS_UP,
        android.view.KeyEvent.KEYCODE_DPAD_DOWN to android.view.View.FOCUS_DOWN,
        android.view.KeyEvent.KEYCODE_DPAD_LEFT to android.view.View.FOCUS_LEFT,
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT to android.view.View.FOCUS_RIGHT,
    )[code]
    if (!dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code)) && direction != null) {
        window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
    }
    dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code))
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
}
