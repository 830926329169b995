/*
 * Immutable value holding server name, url, username and password as plain strings.
 */
package com.quanebex.visink.core.account

data class AccountSwitchCredentials(
    val serverName: String,
    val url: String,
    val username: String,
    val password: String,
)
