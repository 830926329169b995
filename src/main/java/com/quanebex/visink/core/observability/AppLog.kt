/*
 * Logging front end. Each of the five level functions builds a SanitizedLogEntry through sanitize,
 * which runs the message, context and throwable through SensitiveLogRedactor. emit then writes the
 * entry. emit prints to Logcat only when the runtime name mentions Android, and always hands the
 * entry to AppObservability.capture. Off-device runs therefore skip android.util.Log but still
 * record every entry.
 */
package com.quanebex.visink.core.observability

import android.util.Log

object AppLog {
    fun debug(
        tag: String,
        message: String,
        context: Map<String, Any?> = emptyMap(),
        incidentKind: IncidentKind = IncidentKind.Unknown,
        category: IncidentCategory = IncidentCategory.App,
    ) = emit(sanitize(AppLogLevel.Debug, tag, message, null, context, incidentKind, category))

    fun info(
        tag: String,
        message: String,
        context: Map<String, Any?> = emptyMap(),
        incidentKind: IncidentKind = IncidentKind.Unknown,
        category: IncidentCategory = IncidentCategory.App,
    ) = emit(sanitize(AppLogLevel.Info, tag, message, null, context, incidentKind, category))

    fun warning(
        tag: String,
        message: String,
        context: Map<String, Any?> = emptyMap(),
        incidentKind: IncidentKind = IncidentKind.Unknown,
        category: IncidentCategory = IncidentCategory.App,
    ) = emit(sanitize(AppLogLevel.Warning, tag, message, null, context, incidentKind, category))

    fun error(
        tag: String,
        message: String,
        error: Throwable? = null,
        context: Map<String, Any?> = emptyMap(),
        incidentKind: IncidentKind = IncidentKind.Unknown,
        category: IncidentCategory = IncidentCategory.App,
    ) = emit(sanitize(AppLogLevel.Error, tag, message, error, context, incidentKind, category))

    fun fault(
        tag: String,
        message: String,
        error: Throwable? = null,
        context: Map<String, Any?> = emptyMap(),
        incidentKind: IncidentKind = IncidentKind.Unknown,
        category: IncidentCategory = IncidentCategory.App,
    ) = emit(sanitize(AppLogLevel.Fault, tag, message, error, context, incidentKind, category))

    /**
     * Only error and fault pass a throwable; debug, info and warning always send null.
     * tag.take(48) cuts a 60-character tag to its first 48 characters and leaves shorter tags
     * unchanged.
     */
    internal fun sanitize(
        level: AppLogLevel,
        tag: String,
        message: String,
        error: Throwable?,
        context: Map<String, Any?>,
        incidentKind: IncidentKind = IncidentKind.Unknown,
        category: IncidentCategory = IncidentCategory.App,
    ): SanitizedLogEntry = SanitizedLogEntry(
        level = level,
        tag = tag.take(48),
        message = SensitiveLogRedactor.sanitizeText(message),
        context = SensitiveLogRedactor.sanitizeContext(context),
        error = SensitiveLogRedactor.safeThrowable(error),
        incidentKind = incidentKind,
        category = category,
    )

    private fun emit(entry: SanitizedLogEntry) {
        // An empty context adds nothing; otherwise the sanitized map's toString is appended after
        // " context=".
        val contextSuffix = entry.context
            .takeIf { it.isNotEmpty() }
            ?.let { " context=$it" }
            .orEmpty()
        val safeMessage = entry.message + contextSuffix
        if (isAndroidRuntime()) {
            when (entry.level) {
                AppLogLevel.Debug -> Log.d(entry.tag, safeMessage)
                AppLogLevel.Info -> Log.i(entry.tag, safeMessage)
                AppLogLevel.Warning -> Log.w(entry.tag, safeMessage)
                AppLogLevel.Error -> Log.e(entry.tag, safeMessage)
                // Log.wtf reports a condition that should never happen and, depending on system
                // settings, may terminate the process.
                AppLogLevel.Fault -> Log.wtf(entry.tag, safeMessage)
            }
        }
        // Capture runs whether or not Logcat was written, so it receives every entry.
        AppObservability.capture(entry)
    }

    /**
     * Reads the java.runtime.name system property; a missing property becomes empty and counts as
     * non-Android.
     */
    private fun isAndroidRuntime(): Boolean =
        System.getProperty("java.runtime.name").orEmpty().contains("Android", ignoreCase = true)
}
