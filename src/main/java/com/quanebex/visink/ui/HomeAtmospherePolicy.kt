package com.quanebex.visink.ui

/**
 * Once a URL is locked, later incoming URLs never trigger a load.
 */
internal object HomeAtmospherePolicy {
    /** Loads only when no URL is locked yet and the incoming URL is not blank. */
    fun shouldLoad(lockedUrl: String?, incomingUrl: String): Boolean =
        incomingUrl.isNotBlank() && lockedUrl.isNullOrBlank()
}
