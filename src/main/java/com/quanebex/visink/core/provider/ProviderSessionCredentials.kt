/*
 * Input to authenticateAndCommit: the target server's name and URL plus the login.
 */
package com.quanebex.visink.core.provider

data class ProviderSessionCredentials(
    val serverName: String,
    val serverUrl: String,
    val username: String,
    val password: String,
)
