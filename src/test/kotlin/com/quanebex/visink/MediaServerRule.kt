package com.quanebex.visink

import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.provider.ProviderSessionCredentials
import com.quanebex.visink.stubs.MediaServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/** Runs a media-server stand-in per test and reaches the runtime the app itself built (VisInkApplication). */
class MediaServerRule(libraryFile: String = "media-library.json") : ExternalResource() {
    val server = MediaServerStandIn(libraryFile = libraryFile)
    val runtime: VisInkRuntime get() = (RuntimeEnvironment.getApplication() as VisInkApplication).runtime

    override fun before() = server.start()
    override fun after() = server.stop()

    /** Signs in as the login screen does: the session client authenticates and commits the session. */
    fun signIn(password: String = server.password, url: String = server.baseUrl): ProviderSessionAuthenticationResult =
        runBlocking {
            runtime.defaultComposition.runtimeServices.sessionClient.authenticateAndCommit(
                ProviderSessionCredentials(server.serverName, url, server.userName, password),
            )
        }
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
