/*
 * Turns the diagnostics log into a plain string function; every message passes straight through.
 */
package com.quanebex.visink

import com.quanebex.visink.core.observability.PlaybackDiagnostics

private class TelemetryLogSink(
    private val diagnostics: PlaybackDiagnostics,
) : (String) -> Unit {
    override fun invoke(message: String) {
        diagnostics.log(message)
    }
}
