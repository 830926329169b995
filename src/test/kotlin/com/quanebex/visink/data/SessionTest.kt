/*
 * Checks sign-in and session expiry against media.server. A good password stores an identity
 * matching the server's account. A wrong password and an unreachable port fail with different
 * kinds and store nothing. Revoking the server's tokens invalidates the stored session. The last
 * test gathers each screen's data service first, then shows that after revocation each one reports
 * its own sign-in-again error. There is no @Before sign-in here, so each test signs in itself.
 */
package com.quanebex.visink.data

import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.home.HomeSessionExpiredException
import com.quanebex.visink.core.library.LibraryAuthenticationFailure
import com.quanebex.visink.core.library.LibraryPageRequest
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationFailureKind
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.provider.ProviderSessionValidationResult
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val media = MediaServerRule()

    @Test
    fun signInWithTheRightPasswordStoresTheSession() {
        assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())
        val identity = media.runtime.currentSessionIdentity()!!
        assertEquals(media.server.userId, identity.accountId)
        assertEquals(media.server.userName, identity.username)
        assertEquals(media.server.baseUrl, identity.serverUrl)
    }

    @Test
    fun signInFailsAsInvalidCredentialsOnAWrongPasswordAndAsConnectionOnAClosedPort() {
        val wrong = media.signIn(password = "not-the-password") as ProviderSessionAuthenticationResult.Failure
        assertEquals(ProviderSessionAuthenticationFailureKind.InvalidCredentials, wrong.kind)
        // Binding port 0 takes a free port, and use closes the socket at once. The URL then points
        // at a local port with no listener, which sign-in must report as a Connection failure.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = media.signIn(url = "http://127.0.0.1:$closedPort") as ProviderSessionAuthenticationResult.Failure
        assertEquals(ProviderSessionAuthenticationFailureKind.Connection, unreachable.kind)
        // Neither failed attempt may leave a session behind.
        assertNull(media.runtime.currentSessionIdentity())
    }

    @Test
    fun aRevokedTokenFailsValidationAndClearsTheSession() = runBlocking {
        media.signIn()
        val client = media.runtime.defaultComposition.runtimeServices.sessionClient
        // Valid first proves the stored session works, so the Invalid after revokeTokens comes
        // from the revocation alone.
        assertEquals(ProviderSessionValidationResult.Valid, client.validateStoredSession())
        media.server.revokeTokens()
        assertEquals(ProviderSessionValidationResult.Invalid, client.validateStoredSession())
        // An Invalid validation must also clear the stored identity, not just report it.
        assertNull(media.runtime.currentSessionIdentity())
    }

    @Test
    fun aRevokedTokenTurnsIntoEachScreensSignInAgainErrorAndAMissingItemIntoNotFound() {
        media.signIn()
        val runtime = media.runtime
        // The services are taken while the session is still valid, because the runtime getters are
        // unwrapped with !!. Revocation then affects calls made through these held references.
        val home = runtime.currentHomeProviders()!!
        val details = runtime.currentDetailServices()!!.itemDetails
        val library = runtime.currentLibraryItemsProvider("lib-movies", "Movies")!!
        val playback = runtime.currentPlaybackServices()!!.resolver
        // This runs before revocation. After it, a fetch reports AuthRequired, as the later
        // fetchItem shows, so NotFound could no longer be observed.
        assertThrows(ItemDetailException.NotFound::class.java) { runBlocking { details.fetchItem("movie-missing", fresh = false) } }
        media.server.revokeTokens()
        assertThrows(HomeSessionExpiredException::class.java) { runBlocking { home.folders.fetchFolders() } }
        assertThrows(ItemDetailException.AuthRequired::class.java) { runBlocking { details.fetchItem("movie-paper", fresh = false) } }
        // The library failure is checked with is, so any exception that is a
        // LibraryAuthenticationFailure passes.
        val failure = runCatching { runBlocking { library.fetchPage(LibraryPageRequest("lib-movies", "Movies", 0, 20)) } }
        assertTrue(failure.exceptionOrNull() is LibraryAuthenticationFailure)
        assertThrows(PlaybackAuthenticationRequiredException::class.java) {
            // The command uses 0 resume ticks and a plain "test" route; only the authentication
            // error matters here.
            runBlocking { playback.resolve(PlaybackResolveCommand("movie-paper", "Paper Harbor", "Movie", null, 0L, "test")) }
        }
    }
}
