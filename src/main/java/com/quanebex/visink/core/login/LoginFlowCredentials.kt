/*
 * Server name, URL text, username and password gathered for one login attempt.
 */
package com.quanebex.visink.core.login

data class LoginFlowCredentials(
    val serverName: String,
    val urlString: String,
    val username: String,
    val password: String,
)
