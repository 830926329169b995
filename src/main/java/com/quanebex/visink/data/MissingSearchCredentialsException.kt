package com.quanebex.visink.data

/**
 * The message names the server with no saved credentials.
 */
internal class MissingSearchCredentialsException(
    serverName: String,
) : IllegalStateException("Missing saved credentials for $serverName")
