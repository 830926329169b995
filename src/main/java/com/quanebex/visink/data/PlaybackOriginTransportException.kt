/*
 * IOException that carries a backend failure kind, an optional status code and an optional
 * underlying cause.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackBackendFailureKind
import java.io.IOException

class PlaybackOriginTransportException(
    val kind: PlaybackBackendFailureKind,
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : IOException("Playback origin transport failed.", cause)
