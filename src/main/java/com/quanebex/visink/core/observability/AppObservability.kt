/*
 * Sets up Sentry and sends app telemetry through it, all behind one enabled flag. Bootstrap takes
 * the first DSN that passes validation, initializes Sentry with RuntimeObservabilityPolicy
 * settings, and records an ObservabilityRuntimeStatus saying why it did or did not enable. On
 * success it also sends a one-time activation canary. setSessionIdentity, capture and the
 * diagnostic probe all return early until bootstrap has succeeded, so bootstrap must run first.
 * capture always leaves a breadcrumb, and for signals the policy marks as events it also sends a
 * message or an exception.
 */
package com.quanebex.visink.core.observability

import android.content.Context
import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object AppObservability {
    /**
     * SharedPreferences file that records which release and DSN pairs have already sent the
     * activation canary, so the record survives restarts.
     */
    private const val CANARY_PREFERENCES = "visink_observability_canary"
    const val EXTRA_DIAGNOSTIC_PROBE = "com.quanebex.visink.debug.OBSERVABILITY_PROBE"

    val privacyDefaults = ObservabilityPrivacyDefaults()

    /**
     * Read by every public entry point and written only by bootstrapInternal; marked volatile so
     * other threads see the latest value.
     */
    @Volatile
    private var enabled = false

    /**
     * Replaced as a whole immutable value on each bootstrap outcome, so status() never returns a
     * half-updated mix.
     */
    @Volatile
    private var runtimeStatus = ObservabilityRuntimeStatus(
        enabled = false,
        reason = "not_initialized",
        environment = "unknown",
        release = "unknown"
    )

    /**
     * Keeps the diagnostic probe to at most one capture per process, even with concurrent callers.
     */
    private val diagnosticProbeCaptured = AtomicBoolean(false)

    /**
     * Always passes debugBuild = false, so the debug_build outcome cannot occur through this entry
     * point.
     */
    fun bootstrap(
        context: Context,
        explicitDsn: String? = null,
        runtimeDsn: String? = null,
        environment: String = "release",
        release: String = "com.quanebex.visink@1.0.3+6"
    ): Boolean {
        return bootstrapInternal(
            context = context,
            explicitDsn = explicitDsn,
            runtimeDsn = runtimeDsn,
            environment = environment,
            release = release,
            debugBuild = false,
            configureOptions = {}
        )
    }

    /**
     * Same path with the runtime DSN left out; configureOptions runs after the policy, so a test
     * can override its settings.
     */
    internal fun bootstrapForTesting(
        context: Context,
        explicitDsn: String,
        environment: String,
        release: String,
        configureOptions: SentryAndroidOptions.() -> Unit
    ): Boolean {
        return bootstrapInternal(
            context = context,
            explicitDsn = explicitDsn,
            runtimeDsn = null,
            environment = environment,
            release = release,
            debugBuild = false,
            configureOptions = configureOptions
        )
    }

    /**
     * Checks run in order: DSN, then the debug flag, then init. Each failure clears enabled,
     * records its own reason and returns false, so a missing DSN is reported even on a debug
     * build.
     */
    private fun bootstrapInternal(
        context: Context,
        explicitDsn: String?,
        runtimeDsn: String?,
        environment: String,
        release: String,
        debugBuild: Boolean,
        configureOptions: SentryAndroidOptions.() -> Unit
    ): Boolean {
        // The first candidate that normalizes wins: the explicit DSN, then the runtime DSN, then
        // the fixed string.
        val dsn = resolveDsn(
            explicitDsn,
            runtimeDsn,
            "https://<SENTRY_PUBLIC_KEY>@<SENTRY_INGEST_HOST>/<SENTRY_PROJECT_ID>"
        ) ?: run {
            enabled = false
            runtimeStatus = ObservabilityRuntimeStatus(
                enabled = false,
                reason = "missing_or_invalid_dsn",
                environment = environment,
                release = release
            )
            return false
        }
        if (debugBuild) {
            enabled = false
            runtimeStatus = ObservabilityRuntimeStatus(
                enabled = false,
                reason = "debug_build",
                environment = environment,
                release = release
            )
            return false
        }

        // Wrapping init keeps an exception from Sentry or from the options callback from reaching
        // the caller; it becomes "initialization_failed" instead.
        val initialized = runCatching {
            SentryAndroid.init(context) { options ->
                options.dsn = dsn
                RuntimeObservabilityPolicy.applyTo(
                    options = options,
                    environment = environment,
                    release = release
                )
                options.configureOptions()
            }
        }.isSuccess
        if (!initialized) {
            enabled = false
            runtimeStatus = ObservabilityRuntimeStatus(
                enabled = false,
                reason = "initialization_failed",
                environment = environment,
                release = release
            )
            return false
        }

        enabled = true
        runtimeStatus = ObservabilityRuntimeStatus(
            enabled = true,
            reason = "enabled",
            environment = environment,
            release = release
        )
        // Runs only after enabled is set, so the canary goes through an initialized client.
        captureActivationCanaryIfNeeded(context, dsn, release)
        return true
    }

    fun isEnabled(): Boolean = enabled

    fun status(): ObservabilityRuntimeStatus = runtimeStatus

    /**
     * Returns null when no candidate is accepted, which includes calls with no arguments.
     */
    fun resolveDsn(vararg candidates: String?): String? {
        return candidates.firstNotNullOfOrNull(::normalizedDsn)
    }

    fun normalizedDsn(candidate: String?): String? {
        val dsn = candidate?.trim().orEmpty()
        // Reject empty values and unexpanded build placeholders such as "$(SENTRY_DSN)".
        if (dsn.isEmpty() || dsn.contains("$(") || dsn.equals("https:", ignoreCase = true)) {
            return null
        }
        val uri = runCatching { URI(dsn) }.getOrNull() ?: return null
        // A DSN is accepted only if it has an http or https scheme, a host, a user-info part
        // before '@', and a path that is not made of slashes alone; one without user info is
        // rejected. The ASCII form is returned, so non-ASCII characters come back percent-encoded.
        return uri.toASCIIString().takeIf {
            uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                !uri.userInfo.isNullOrBlank() &&
                (uri.path ?: "").trim('/').isNotBlank()
        }
    }

    /**
     * Each value goes through the redactor before it becomes a tag. A null result removes the tag,
     * so no value from an earlier session stays on later events.
     */
    fun setSessionIdentity(userId: String?, serverUrl: String?) {
        if (!enabled) return
        val user = SensitiveLogRedactor.sessionIdentity(userId)
        val server = SensitiveLogRedactor.sessionIdentity(serverUrl)
        Sentry.configureScope { scope ->
            user?.let { scope.setTag("visink.user", it) } ?: scope.removeTag("visink.user")
            server?.let { scope.setTag("visink.server", it) } ?: scope.removeTag("visink.server")
        }
    }

    fun clearSessionIdentity() = setSessionIdentity(userId = null, serverUrl = null)

    /**
     * Every entry that passes the gate becomes a breadcrumb; only signals with Event delivery go
     * on to produce a captured event as well.
     */
    internal fun capture(entry: SanitizedLogEntry) {
        if (!enabled) return
        val signal = RuntimeObservabilityPolicy.signalFor(entry)
        // A breadcrumb-only entry keeps its own category and incident kind.
        if (signal.delivery == ObservabilityDelivery.Breadcrumb) {
            Sentry.addBreadcrumb(Breadcrumb().apply {
                category = entry.category.wireValue
                message = entry.message
                level = entry.level.toSentryLevel()
                setData("incident.kind", entry.incidentKind.wireValue)
                entry.context.forEach { (key, value) -> setData(key, value) }
            })
            return
        }

        // An entry headed for an event is logged in the trail under its tag and the policy's kind,
        // so the trail matches the event's tags.
        Sentry.addBreadcrumb(Breadcrumb().apply {
            category = entry.tag
            message = entry.message
            level = entry.level.toSentryLevel()
            setData("incident.kind", signal.kind.wireValue)
            entry.context.forEach { (key, value) -> setData(key, value) }
        })

        // Applied to each event's scope; the signal's fingerprint decides how Sentry groups the
        // events into issues.
        val configure: (IScope) -> Unit = { scope ->
            scope.level = entry.level.toSentryLevel()
            scope.setTag("incident.kind", signal.kind.wireValue)
            scope.setTag("incident.severity", signal.severity)
            scope.setTag("category", signal.category.wireValue)
            scope.setFingerprint(signal.fingerprint)
            entry.context.forEach { (key, value) -> scope.setExtra(key, value) }
        }
        // Example: a Warning with no throwable is sent as a WARNING message. An Error with no
        // throwable is wrapped in SafeTelemetryException and sent as an exception.
        if (entry.error == null && entry.level != AppLogLevel.Error && entry.level != AppLogLevel.Fault) {
            Sentry.captureMessage(entry.message, entry.level.toSentryLevel(), configure)
        } else {
            Sentry.captureException(entry.error ?: SafeTelemetryException("AppLog", entry.message), configure)
        }
    }

    fun runDiagnosticProbeIfRequested(
        requested: Boolean,
        isDebug: Boolean = false
    ): Boolean {
        // The policy decides from the debug flag, the request and the enabled state.
        if (!RuntimeObservabilityPolicy.shouldRunDiagnosticProbe(isDebug, requested, enabled)) return false
        // The flag flips before the capture, so a second caller gets false even while the first is
        // still sending.
        if (!diagnosticProbeCaptured.compareAndSet(false, true)) return false
        captureDiagnosticEvent("diagnostic_probe", "VisInk Android TV observability diagnostic probe")
        // Blocks for up to 5000 ms so the probe can be delivered before the method returns.
        Sentry.flush(5_000)
        return true
    }

    private fun captureActivationCanaryIfNeeded(context: Context, dsn: String, release: String) {
        // The key depends on both release and DSN, so a new release or a new DSN sends a fresh
        // canary.
        val key = RuntimeObservabilityPolicy.activationCanaryKey(release, dsn)
        val preferences = context.getSharedPreferences(CANARY_PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getBoolean(key, false)) return

        captureDiagnosticEvent("activation_canary", "VisInk Android TV observability enabled")
        // apply() writes asynchronously, after the event is handed to Sentry.
        preferences.edit().putBoolean(key, true).apply()
    }

    /**
     * Diagnostic events share the App category and the Diagnostic kind; their fingerprint includes
     * the kind, so probes and canaries group into separate issues.
     */
    private fun captureDiagnosticEvent(kind: String, message: String) {
        Sentry.captureMessage(message, SentryLevel.INFO) { scope ->
            scope.level = SentryLevel.INFO
            scope.setTag("incident.kind", IncidentKind.Diagnostic.wireValue)
            scope.setTag("incident.severity", "info")
            scope.setTag("category", IncidentCategory.App.wireValue)
            scope.setTag("diagnostic.kind", kind)
            scope.setFingerprint(listOf("visink", IncidentKind.Diagnostic.wireValue, kind))
        }
    }

    /**
     * Fault is the one level whose Sentry name differs: it maps to FATAL.
     */
    private fun AppLogLevel.toSentryLevel(): SentryLevel = when (this) {
        AppLogLevel.Debug -> SentryLevel.DEBUG
        AppLogLevel.Info -> SentryLevel.INFO
        AppLogLevel.Warning -> SentryLevel.WARNING
        AppLogLevel.Error -> SentryLevel.ERROR
        AppLogLevel.Fault -> SentryLevel.FATAL
    }
}
