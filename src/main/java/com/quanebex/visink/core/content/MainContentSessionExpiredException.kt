/*
 * Exception carrying a message and an optional cause, which defaults to null.
 */
package com.quanebex.visink.core.content

class MainContentSessionExpiredException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
