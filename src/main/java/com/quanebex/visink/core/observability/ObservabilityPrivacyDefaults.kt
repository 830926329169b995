package com.quanebex.visink.core.observability

/** Privacy-related Sentry settings; all disabled by default. */
data class ObservabilityPrivacyDefaults(
    val sendDefaultPii: Boolean = false,
    val networkBreadcrumbs: Boolean = false,
    val failedRequestCapture: Boolean = false,
    val sessionReplay: Boolean = false
)
