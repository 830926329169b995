/*
 * Signals that a search needs authentication; extends IllegalStateException, so handlers catching
 * that type also catch it.
 */
package com.quanebex.visink.core.search

class SearchAuthenticationRequiredException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
