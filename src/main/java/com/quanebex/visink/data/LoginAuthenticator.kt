/*
 * Logs in with a username and password against candidate server URLs and returns an EmbySession,
 * and the ephemeral variant defaults to authenticate.
 */
package com.quanebex.visink.data

interface LoginAuthenticator {
    suspend fun authenticate(serverUrls: List<String>, username: String, password: String): EmbySession

    suspend fun authenticateEphemeral(
        serverUrls: List<String>,
        username: String,
        password: String,
    ): EmbySession = authenticate(serverUrls, username, password)
}
