/*
 * Receives telemetry once a range response has written every requested byte.
 */
package com.quanebex.visink.core.player

interface PlaybackRangeResponseObserver {
    fun onCompleted(telemetry: PlaybackRangeResponseTelemetry)
}
