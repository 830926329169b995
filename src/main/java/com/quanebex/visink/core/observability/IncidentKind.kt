/*
 * Incident kinds with their wire strings; the string is sent as the incident.kind tag and as
 * breadcrumb data.
 */
package com.quanebex.visink.core.observability

enum class IncidentKind(val wireValue: String) {
    Business("business"),
    Network("network"),
    Authentication("authentication"),
    Playback("playback"),
    Persistence("persistence"),
    Resource("resource"),
    Configuration("configuration"),
    Diagnostic("diagnostic"),
    Unknown("unknown")
}
