package com.quanebex.visink.data

/**
 * File-private. The message names the server with no saved credentials.
 */
private class MissingSearchCredentialsException(
    serverName: String,
) : IllegalStateException("Missing saved credentials for $serverName")
