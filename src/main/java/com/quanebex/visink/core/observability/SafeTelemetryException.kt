/*
 * Carries an error as just its original type name plus an already-redacted message, formatted
 * "Type: message".
 */
package com.quanebex.visink.core.observability

internal class SafeTelemetryException(
    val originalType: String,
    sanitizedMessage: String,
) : RuntimeException("$originalType: $sanitizedMessage") {
    // Skips capturing a stack trace.
    override fun fillInStackTrace(): Throwable = this
}
