/*
 * Library request failures as IOException subtypes for authentication, HTTP status and transport,
 * each keeping its cause.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibraryAuthenticationFailure
import java.io.IOException

sealed class LibraryProviderFailure(message: String, cause: Throwable? = null) : IOException(message, cause) {
    /**
     * Also implements LibraryAuthenticationFailure, so callers can detect it through that
     * interface.
     */
    class Authentication(cause: Throwable) :
        LibraryProviderFailure("Library authentication failed.", cause),
        LibraryAuthenticationFailure

    class Http(val statusCode: Int, cause: Throwable) :
        LibraryProviderFailure("Library request failed with HTTP $statusCode.", cause)

    class Transport(cause: Throwable) :
        LibraryProviderFailure("Library request failed.", cause)
}
