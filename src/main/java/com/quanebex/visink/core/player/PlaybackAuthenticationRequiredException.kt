/*
 * A playback failure that signals authentication is needed, with an optional cause.
 */
package com.quanebex.visink.core.player

class PlaybackAuthenticationRequiredException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
