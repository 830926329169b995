package com.quanebex.visink.data

/**
 * PascalCase names match the response keys; any absent field stays null.
 */
data class AuthenticationResponse(
    val AccessToken: String? = null,
    val ServerId: String? = null,
    val User: EmbyUser? = null,
)
