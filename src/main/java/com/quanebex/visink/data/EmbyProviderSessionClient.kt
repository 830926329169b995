/*
 * Coordinates one stored Emby session so that network work runs outside a single monitor while
 * every store read and write happens inside it. Each suspending operation takes a lease of
 * generation counters under the lock and does its network call unlocked. It then re-enters the
 * lock and drops its result if a clear or a newer authentication has moved the counters meanwhile.
 * clearAllSessions bumps both counters, so any lease taken before it can never commit.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderSessionAuthenticationFailureKind
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.provider.ProviderSessionClient
import com.quanebex.visink.core.provider.ProviderSessionCredentials
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.ProviderSessionStore
import com.quanebex.visink.core.provider.ProviderSessionValidationResult
import java.util.concurrent.CancellationException

/**
 * Runs Emby authentication, validation, endpoint edits, and sign-out behind one generation lock.
 */
class EmbyProviderSessionClient(
    private val sessionStore: ProviderSessionStore<EmbySession>,
    private val authenticator: LoginAuthenticator,
    private val sessionValidator: suspend (EmbySession) -> Unit
) : ProviderSessionClient {
    /**
     * The repository serves as the authenticator and, through validateSavedSession, as the
     * validator.
     */
    constructor(
        sessionStore: ProviderSessionStore<EmbySession>,
        repository: EmbyRepository
    ) : this(sessionStore, repository, repository::validateSavedSession)

    private val lifecycleLock = Any()
    /**
     * Increases by two on every clearAllSessions call and by nothing else.
     */
    private var lifecycleGeneration = 0L
    /**
     * Increases when an authentication starts, when one is cancelled and when sessions are
     * cleared.
     */
    private var authenticationGeneration = 0L
    /**
     * Set and reset only inside clearAllSessions' locked block, with the reset in its finally.
     */
    private var clearing = false

    override fun loadIdentity(): ProviderSessionIdentity? = synchronized(lifecycleLock) {
        sessionStore.loadCurrentSession()?.toProviderSessionIdentity()
    }

    override suspend fun authenticateAndCommit(
        credentials: ProviderSessionCredentials
    ): ProviderSessionAuthenticationResult {
        // The return inside synchronized exits the whole function, because synchronized is inline.
        // Taking the lease bumps authenticationGeneration, which makes any earlier in-flight
        // authentication stale.
        val lease = synchronized(lifecycleLock) {
            if (clearing) return ProviderSessionAuthenticationResult.Cancelled
            authenticationGeneration += 1
            AuthenticationLease(lifecycleGeneration, authenticationGeneration)
        }
        // The network call runs unlocked, so cancelAuthentication and clearAllSessions can proceed
        // while it is pending.
        val session = try {
            authenticator.authenticateEphemeral(
                serverUrls = listOf(credentials.serverUrl),
                username = credentials.username,
                password = credentials.password
            )
        } catch (error: CancellationException) {
            // Coroutine cancellation is reported as Cancelled without consulting the lease.
            return ProviderSessionAuthenticationResult.Cancelled
        } catch (error: Throwable) {
            return synchronized(lifecycleLock) {
                // A failure from a superseded attempt is hidden as Cancelled, so it cannot
                // overwrite the newer attempt's outcome.
                if (!isCurrent(lease)) {
                    return@synchronized ProviderSessionAuthenticationResult.Cancelled
                }
                val message = error.message?.takeIf { it.isNotBlank() } ?: DEFAULT_AUTH_FAILURE
                // SessionExpiredException maps to InvalidCredentials, and every other throwable
                // maps to Connection.
                ProviderSessionAuthenticationResult.Failure(
                    message = message,
                    kind = when (error) {
                        is SessionExpiredException ->
                            ProviderSessionAuthenticationFailureKind.InvalidCredentials

                        else -> ProviderSessionAuthenticationFailureKind.Connection
                    }
                )
            }
        }

        return try {
            synchronized(lifecycleLock) {
                // For example, a lease taken at authenticationGeneration 3 becomes stale once
                // cancelAuthentication raises the counter to 4. The fetched session is then
                // discarded and never saved.
                if (!isCurrent(lease)) {
                    return@synchronized ProviderSessionAuthenticationResult.Cancelled
                }
                sessionStore.saveCurrentSession(session)
                ProviderSessionAuthenticationResult.Success
            }
        } catch (error: Throwable) {
            // A store write that throws is reported as a Failure without an explicit kind.
            ProviderSessionAuthenticationResult.Failure(
                error.message?.takeIf { it.isNotBlank() } ?: DEFAULT_AUTH_FAILURE
            )
        }
    }

    override fun cancelAuthentication() {
        synchronized(lifecycleLock) {
            authenticationGeneration += 1
        }
    }

    override suspend fun validateCurrentSessionEndpoint(
        urlString: String
    ): ProviderSessionValidationResult {
        // Validates a copy that carries the new URL; the stored session itself is left unchanged.
        val lease = synchronized(lifecycleLock) {
            if (clearing) return ProviderSessionValidationResult.Missing
            val session = sessionStore.loadCurrentSession()
                ?: return ProviderSessionValidationResult.Missing
            ValidationLease(
                lifecycleGeneration = lifecycleGeneration,
                session = session.copy(serverUrl = urlString)
            )
        }

        val result = validate(lease.session)
        return synchronized(lifecycleLock) {
            // This path never clears the store, even when the result is Invalid.
            if (clearing || lifecycleGeneration != lease.lifecycleGeneration) {
                ProviderSessionValidationResult.Missing
            } else {
                result
            }
        }
    }

    /**
     * Done entirely under the lock with no network call. Returns false while clearing or when no
     * session is stored.
     */
    override fun rewriteCurrentSessionEndpoint(urlString: String): Boolean =
        synchronized(lifecycleLock) {
            if (clearing) return@synchronized false
            val currentSession = sessionStore.loadCurrentSession() ?: return@synchronized false
            sessionStore.saveCurrentSession(currentSession.copy(serverUrl = urlString))
            true
        }

    override suspend fun clearAllSessions() {
        synchronized(lifecycleLock) {
            // Bumping before and after the clear means a lease taken at lifecycleGeneration 2 is
            // compared against 4 afterwards. The finally block keeps that second bump even if the
            // store throws.
            lifecycleGeneration += 1
            authenticationGeneration += 1
            clearing = true
            try {
                sessionStore.clearCurrentSession()
            } finally {
                lifecycleGeneration += 1
                clearing = false
            }
        }
    }

    override suspend fun validateStoredSession(): ProviderSessionValidationResult {
        val lease = synchronized(lifecycleLock) {
            if (clearing) return ProviderSessionValidationResult.Missing
            val session = sessionStore.loadCurrentSession()
                ?: return ProviderSessionValidationResult.Missing
            ValidationLease(lifecycleGeneration, session)
        }

        val result = validate(lease.session)
        return synchronized(lifecycleLock) {
            if (clearing || lifecycleGeneration != lease.lifecycleGeneration) {
                ProviderSessionValidationResult.Missing
            } else if (sessionStore.loadCurrentSession() != lease.session) {
                // A concurrent edit may have replaced the snapshot captured for validation.
                // Do not let an older validation result decide or clear the newer session.
                ProviderSessionValidationResult.Missing
            } else {
                // Only an Invalid result for the unchanged snapshot clears the store; a Valid
                // result leaves the store as it is.
                if (result == ProviderSessionValidationResult.Invalid) {
                    sessionStore.clearCurrentSession()
                }
                result
            }
        }
    }

    /**
     * Only SessionExpiredException maps to Invalid. Any other exception from the validator
     * propagates to the caller.
     */
    private suspend fun validate(session: EmbySession): ProviderSessionValidationResult =
        try {
            sessionValidator(session)
            ProviderSessionValidationResult.Valid
        } catch (_: SessionExpiredException) {
            ProviderSessionValidationResult.Invalid
        }

    /**
     * A lease counts as current only while no clear is running and both counters still match the
     * values it captured.
     */
    private fun isCurrent(lease: AuthenticationLease): Boolean =
        !clearing &&
            lifecycleGeneration == lease.lifecycleGeneration &&
            authenticationGeneration == lease.authenticationGeneration

    private data class AuthenticationLease(
        val lifecycleGeneration: Long,
        val authenticationGeneration: Long
    )

    private data class ValidationLease(
        val lifecycleGeneration: Long,
        val session: EmbySession
    )

    private companion object {
        /**
         * Used when an error's message is null or blank.
         */
        const val DEFAULT_AUTH_FAILURE = "Unable to connect to server."
    }
}
