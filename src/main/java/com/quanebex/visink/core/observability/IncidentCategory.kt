/*
 * A fixed set of incident areas, each paired with the lowercase string sent as a tag.
 */
package com.quanebex.visink.core.observability

enum class IncidentCategory(val wireValue: String) {
    App("app"),
    Emby("emby"),
    Playback("playback"),
    Ui("ui"),
    Network("network"),
    Authentication("auth"),
    Persistence("persistence")
}
