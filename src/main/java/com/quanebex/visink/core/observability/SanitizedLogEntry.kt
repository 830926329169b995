/*
 * One log record plus its incident kind and category; signalFor reads its level, kind and
 * category.
 */
package com.quanebex.visink.core.observability

internal data class SanitizedLogEntry(
    val level: AppLogLevel,
    val tag: String,
    val message: String,
    val context: Map<String, String>,
    val error: Throwable?,
    val incidentKind: IncidentKind,
    val category: IncidentCategory,
)
