/*
 * A snapshot of the last bootstrap outcome, with a short reason code.
 */
package com.quanebex.visink.core.observability

data class ObservabilityRuntimeStatus(
    val enabled: Boolean,
    val reason: String,
    val environment: String,
    val release: String
)
