/*
 * Configures the Sentry Android SDK for this app, and shapes what reaches it. applyTo keeps every
 * error event and samples no traces. It turns on crash, ANR and native tombstone reporting, and
 * turns off PII, automatic breadcrumbs, automatic tracing, screenshots and view hierarchies. It
 * also installs sanitizeEvent as the beforeSend hook, so each outgoing event is scrubbed.
 * signalFor turns a log entry into a delivery choice, a severity and a grouping fingerprint. The
 * other helpers derive a stable canary key and gate a diagnostic probe.
 */
package com.quanebex.visink.core.observability

import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroidOptions
import java.security.MessageDigest

internal object RuntimeObservabilityPolicy {
    /**
     * A rate of 1.0 sends every error event, while the trace rate of 0.0 samples no performance
     * transactions.
     */
    internal const val EVENT_SAMPLE_RATE: Double = 1.0
    internal const val TRACE_SAMPLE_RATE: Double = 0.0
    /**
     * The main thread must stay blocked this long before an ANR is reported.
     */
    internal const val ANR_TIMEOUT_MS: Long = 5_000L
    internal const val FLUSH_TIMEOUT_MS: Long = 5_000L

    fun applyTo(
        options: SentryAndroidOptions,
        environment: String,
        release: String,
    ) {
        options.environment = environment
        options.release = release
        options.setTag("runtime.platform", "android-tv")
        options.setTag("runtime.environment", environment)
        options.sampleRate = EVENT_SAMPLE_RATE
        options.tracesSampleRate = TRACE_SAMPLE_RATE
        options.isAttachStacktrace = true
        options.isEnableUncaughtExceptionHandler = true
        options.isEnableAutoSessionTracking = true
        options.isSendClientReports = true
        options.isEnableNdk = true
        options.isEnableScopeSync = true
        options.isTombstoneEnabled = true
        options.isReportHistoricalTombstones = true
        options.isAttachRawTombstone = false
        options.isAnrEnabled = true
        options.anrTimeoutIntervalMillis = ANR_TIMEOUT_MS
        options.isAnrReportInDebug = true
        options.isReportHistoricalAnrs = true
        options.isEnableAnrFingerprinting = true
        options.isAttachAnrThreadDump = false
        options.isSendDefaultPii = false
        options.isEnableNetworkEventBreadcrumbs = false
        options.isEnableUserInteractionBreadcrumbs = false
        options.isEnableActivityLifecycleBreadcrumbs = false
        options.isEnableAppLifecycleBreadcrumbs = false
        options.isEnableSystemEventBreadcrumbs = false
        options.isEnableSystemEventBreadcrumbsExtras = false
        options.isEnableAppComponentBreadcrumbs = false
        options.isEnableAutoActivityLifecycleTracing = false
        options.isEnableUserInteractionTracing = false
        options.isEnableFramesTracking = false
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
        options.isCollectExternalStorageContext = false
        options.isEnableRootCheck = false
        // The hint is ignored and sanitizeEvent always returns the event, so this hook scrubs
        // events but never drops one.
        options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
            sanitizeEvent(event)
        }
    }

    /**
     * Debug and Info become breadcrumbs and Warning and above become standalone events, with Fault
     * reported as "fatal"; for example, an Error entry yields Event with severity "error".
     */
    fun signalFor(entry: SanitizedLogEntry): RuntimeObservabilitySignal {
        val delivery = when (entry.level) {
            AppLogLevel.Debug,
            AppLogLevel.Info,
            -> ObservabilityDelivery.Breadcrumb
            AppLogLevel.Warning,
            AppLogLevel.Error,
            AppLogLevel.Fault,
            -> ObservabilityDelivery.Event
        }
        val severity = when (entry.level) {
            AppLogLevel.Debug -> "debug"
            AppLogLevel.Info -> "info"
            AppLogLevel.Warning -> "warning"
            AppLogLevel.Error -> "error"
            AppLogLevel.Fault -> "fatal"
        }
        // The "{{ default }}" entry keeps Sentry's normal stack-based grouping, and the app name,
        // kind and category split that grouping further, so one crash seen under two categories
        // forms two issues.
        return RuntimeObservabilitySignal(
            delivery = delivery,
            kind = entry.incidentKind,
            category = entry.category,
            severity = severity,
            fingerprint = listOf(
                "{{ default }}",
                "visink",
                entry.incidentKind.wireValue,
                entry.category.wireValue,
            ),
        )
    }

    /**
     * Mutates the given event in place and returns the same instance.
     */
    fun sanitizeEvent(event: SentryEvent): SentryEvent {
        // Request, user and server name are removed outright rather than redacted.
        event.request = null
        event.user = null
        event.serverName = null

        event.message?.let { message ->
            message.message = message.message?.let(SensitiveLogRedactor::sanitizeText)
            message.formatted = message.formatted?.let(SensitiveLogRedactor::sanitizeText)
            message.params = message.params?.map(SensitiveLogRedactor::sanitizeText)
        }

        // Only exception messages are redacted; types and stack frames are left unchanged.
        event.exceptions?.forEach { exception ->
            exception.value = exception.value?.let(SensitiveLogRedactor::sanitizeText)
        }

        event.breadcrumbs?.forEach { breadcrumb ->
            breadcrumb.message = breadcrumb.message?.let(SensitiveLogRedactor::sanitizeText)
            // Keys are copied to a list first because setData writes back into the map being
            // walked. Each value is passed with its key as a one-entry map, and getValue then
            // requires sanitizeContext to return that same key.
            breadcrumb.data.keys.toList().forEach { key ->
                breadcrumb.setData(
                    key,
                    SensitiveLogRedactor.sanitizeContext(mapOf(key to breadcrumb.data[key])).getValue(key),
                )
            }
        }

        // Null extras or tags become empty maps, so after this call neither is null.
        event.extras = SensitiveLogRedactor.sanitizeContext(event.extras.orEmpty())
        event.tags = SensitiveLogRedactor.sanitizeContext(event.tags.orEmpty())
        return event
    }

    fun activationCanaryKey(release: String, dsn: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The NUL separator keeps pairs such as ("a","bc") and ("ab","c") from hashing alike.
        // Identical inputs always give the same key.
        val bytes = digest.digest("$release\u0000$dsn".toByteArray(Charsets.UTF_8))
        // Each byte formats as two lowercase hex digits (-1 gives "ff"), so the key is
        // "activation:" plus 64 characters.
        return "activation:" + bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    fun shouldRunDiagnosticProbe(
        isDebug: Boolean,
        requested: Boolean,
        enabled: Boolean,
    ): Boolean {
        // All three flags must be true; any single false blocks the probe.
        return isDebug && requested && enabled
    }

}
