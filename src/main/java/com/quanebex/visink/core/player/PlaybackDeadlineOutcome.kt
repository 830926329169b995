/*
 * Closed set of four outcomes: Success with a value, TimedOut, Failure with a Throwable, and
 * Stale; the last three use Nothing, so they fit any T.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackDeadlineOutcome<out T> {
    data class Success<T>(val value: T) : PlaybackDeadlineOutcome<T>
    data object TimedOut : PlaybackDeadlineOutcome<Nothing>
    data class Failure(val error: Throwable) : PlaybackDeadlineOutcome<Nothing>
    data object Stale : PlaybackDeadlineOutcome<Nothing>
}
