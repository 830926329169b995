/*
 * Drops every line while the volatile enabled flag is off; otherwise redacts it, caps the redacted
 * text at 8192 characters, and writes it at debug level.
 */
package com.quanebex.visink.core.observability

object PlaybackDiagnostics {
    private const val TAG = "PlaybackDiagnostics"
    private const val MAX_LINE_LENGTH = 8192

    @Volatile
    var enabled: Boolean = false

    fun sanitizeLine(line: String): String {
        return SensitiveLogRedactor.sanitizeText(line)
            .take(MAX_LINE_LENGTH)
    }

    fun log(line: String) {
        if (!enabled) return
        AppLog.debug(TAG, sanitizeLine(line))
    }
}
