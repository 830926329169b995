package com.quanebex.visink.data

import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationFailureKind
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.provider.ProviderSessionValidationResult
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = media.signIn(url = "http://127.0.0.1:$closedPort") as ProviderSessionAuthenticationResult.Failure
        assertEquals(ProviderSessionAuthenticationFailureKind.Connection, unreachable.kind)
        assertNull(media.runtime.currentSessionIdentity())
    }

    @Test
    fun aRevokedTokenFailsValidationAndClearsTheSession() = runBlocking {
        media.signIn()
        val client = media.runtime.defaultComposition.runtimeServices.sessionClient
        assertEquals(ProviderSessionValidationResult.Valid, client.validateStoredSession())
        media.server.revokeTokens()
        assertEquals(ProviderSessionValidationResult.Invalid, client.validateStoredSession())
        assertNull(media.runtime.currentSessionIdentity())
    }
}
