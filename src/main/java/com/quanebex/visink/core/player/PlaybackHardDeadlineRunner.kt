/*
 * Runs a suspending block on a worker dispatcher and races its captured result against a timer
 * launched in the same scope. Whichever finishes first yields Success, Failure or TimedOut, an
 * isCurrent check may replace that with Stale, and both jobs are cancelled on exit.
 */
package com.quanebex.visink.core.player

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

internal class PlaybackHardDeadlineRunner(
    private val workerDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun <T> run(
        workerScope: CoroutineScope,
        deadline: PlaybackDeadline,
        isCurrent: () -> Boolean = { true },
        block: suspend () -> T,
    ): PlaybackDeadlineOutcome<T> {
        val remainingMillis = deadline.remainingMillis()
        // When the deadline reports no time left, it times out at once without launching the
        // worker or the timer.
        if (remainingMillis == 0L) return PlaybackDeadlineOutcome.TimedOut

        val completion = CompletableDeferred<Result<T>>()
        val worker = workerScope.launch(workerDispatcher) {
            // runCatching wraps a thrown exception in a Result, so the race reports Failure
            // instead of the exception escaping the worker.
            completion.complete(runCatching { block() })
        }
        val timeout = workerScope.async { delay(remainingMillis) }
        try {
            // Whichever finishes first, the worker or the timer, decides the outcome.
            val result = select<PlaybackDeadlineOutcome<T>> {
                completion.onAwait { result ->
                    result.fold(
                        onSuccess = { PlaybackDeadlineOutcome.Success(it) },
                        onFailure = { PlaybackDeadlineOutcome.Failure(it) },
                    )
                }
                timeout.onAwait { PlaybackDeadlineOutcome.TimedOut }
            }
            // Even a Success becomes Stale if isCurrent returns false once the race ends.
            return if (isCurrent()) result else PlaybackDeadlineOutcome.Stale
        } finally {
            timeout.cancel()
            worker.cancel()
        }
    }
}
