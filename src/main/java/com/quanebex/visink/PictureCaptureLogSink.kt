/*
 * Exposes the diagnostics log as a plain string function, passing each message through unchanged.
 */
package com.quanebex.visink

import com.quanebex.visink.core.observability.PlaybackDiagnostics

private class PictureCaptureLogSink(
    private val diagnostics: PlaybackDiagnostics,
) : (String) -> Unit {
    override fun invoke(message: String) {
        diagnostics.log(message)
    }
}
