/*
 * Holds what signalFor derives from one log entry: delivery, severity string and grouping
 * fingerprint.
 */
package com.quanebex.visink.core.observability

internal data class RuntimeObservabilitySignal(
    val delivery: ObservabilityDelivery,
    val kind: IncidentKind,
    val category: IncidentCategory,
    val severity: String,
    val fingerprint: List<String>,
)
