/*
 * Exception subtype for an expired session, so callers can catch it separately; cause defaults to
 * null.
 */
package com.quanebex.visink.core.home

class HomeSessionExpiredException(
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
