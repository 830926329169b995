/*
 * Title and message for a failed login connection; the title defaults to the unreachable key.
 */
package com.quanebex.visink.core.login

data class LoginConnectionError(
    val title: String = "login.error.unreachable.title",
    val message: String,
)
