/*
 * Names four required configuration keys and reports which ones a given map lacks or leaves blank,
 * sorted alphabetically.
 */
package com.quanebex.visink.core.observability

object DistributionObservabilityRequirements {
    val requiredKeys = listOf(
        "SENTRY_DSN",
        "SENTRY_AUTH_TOKEN",
        "SENTRY_ORG",
        "SENTRY_PROJECT"
    )

    fun missing(values: Map<String, String>): List<String> {
        return requiredKeys
            .filter { values[it].isNullOrBlank() }
            .sorted()
    }
}
