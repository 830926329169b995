/*
 * Sends playback reports through a writer in order, and keeps a stopped report that can be
 * replayed if it never gets through. Each call first changes phase, generation and sequence under
 * the stateMonitor lock and builds a Submission. It then takes wireMutex, so only one write runs
 * at a time, and rechecks that its generation and phase are still current, dropping stale work. A
 * failed or cancelled write saves a Stopped-kind copy to the pending store, and start replays any
 * pending stop before its own write. A stop is saved first, then written with retries.
 */
package com.quanebex.visink.core.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.min

/**
 * A null terminalScope means stoppedNonBlocking never writes its stop itself.
 * backgroundFailureObserver receives write failures from the heartbeat loop and from background
 * stops, which have no caller to throw to.
 */
class PlaybackReportCoordinator(
    request: PlaybackRequest,
    private val writer: PlaybackReportWriting,
    private val pendingStoppedStore: PendingPlaybackStoppedStore = PendingPlaybackStoppedStore.unavailable,
    private val stopRetryPolicy: PlaybackStopRetryPolicy = PlaybackStopRetryPolicy.Standard,
    private val heartbeatIntervalMillis: Long = 10_000L,
    private val terminalScope: CoroutineScope? = null,
    private val backgroundFailureObserver: (PlaybackReportWriteException) -> Unit = {},
) {
    init {
        // A zero or negative interval would let the heartbeat loop write reports back to back
        // without waiting.
        require(heartbeatIntervalMillis > 0) { "Playback heartbeat interval must be positive." }
    }

    // Builds each payload; its start, progress and stopped calls may return null, which drops the
    // submission. It is only called while stateMonitor is held.
    private val reporting = PlaybackReportingSession(request)
    // wireMutex keeps writer calls and pending-stop recovery one at a time. stateMonitor guards
    // the mutable fields below and is never held across a suspension point.
    private val wireMutex = Mutex()
    private val stateMonitor = Any()
    private var phaseState = PlaybackReportPhase.Idle
    private var heartbeatBinding: HeartbeatBinding? = null
    private var heartbeatJob: Job? = null
    // Bumped by start, pause, resume and stop but not by flush. Submissions and the heartbeat loop
    // capture it and give up once it has moved on.
    private var reportingGeneration = 0L
    private var nextSequence = 0L
    // Starts at Long.MIN_VALUE so the first recovery point always passes the sequence check in
    // saveRecoveryPoint.
    private var latestPersistedSequence = Long.MIN_VALUE
    private var terminalSequence: Long? = null
    // Read and written only while wireMutex is held.
    private var pendingRecoveryComplete = false

    val phase: PlaybackReportPhase
        get() = synchronized(stateMonitor) { phaseState }

    // Works only from Idle, so any later call returns null. The phase change and heartbeat binding
    // stay even when no payload is built or the write fails.
    suspend fun start(
        positionMs: Long,
        isPaused: Boolean = false,
        heartbeatScope: CoroutineScope? = null,
        heartbeatClock: (() -> PlaybackReportClock)? = null,
    ): PlaybackReportPayload? {
        val submission = synchronized(stateMonitor) {
            if (phaseState != PlaybackReportPhase.Idle) {
                return null
            }
            phaseState = if (isPaused) {
                PlaybackReportPhase.Paused
            } else {
                PlaybackReportPhase.Running
            }
            val generation = advanceGenerationLocked()
            if (heartbeatScope != null && heartbeatClock != null) {
                heartbeatBinding = HeartbeatBinding(
                    scope = heartbeatScope,
                    clock = heartbeatClock,
                )
            }
            prepareSubmissionLocked(terminal = false, generation = generation) {
                reporting.start(positionMs = positionMs, isPaused = isPaused)
            }
        } ?: return null
        return try {
            wireMutex.withLock {
                // A stop can arrive while this call waits for the mutex or replays an older stop;
                // the start report is then dropped, since the stop already follows it.
                if (!canBeginStartWrite()) {
                    return@withLock null
                }
                // Replaying first lets a stop left over from an earlier session reach the writer
                // before this session's start.
                recoverPendingStoppedReportIfNeeded()
                if (!canBeginStartWrite()) {
                    return@withLock null
                }
                write(submission) {
                    isCurrentGenerationLocked(
                        submission.generation,
                        setOf(PlaybackReportPhase.Running, PlaybackReportPhase.Paused),
                    )
                }
            }
        } finally {
            // Runs even if the write was skipped or threw. launchHeartbeatIfNeeded does nothing
            // once playback is paused or stopped.
            launchHeartbeatIfNeeded()
        }
    }

    // A new generation makes any heartbeat or flush still prepared for the running phase drop out
    // at its recheck.
    suspend fun pause(positionMs: Long): PlaybackReportPayload? {
        val submission = synchronized(stateMonitor) {
            if (phaseState != PlaybackReportPhase.Running) {
                return null
            }
            cancelHeartbeatLocked()
            phaseState = PlaybackReportPhase.Paused
            prepareSubmissionLocked(
                terminal = false,
                generation = advanceGenerationLocked(),
            ) {
                reporting.progress(positionMs = positionMs, isPaused = true)
            }
        } ?: return null
        return wireMutex.withLock {
            if (!isCurrentSubmission(submission, setOf(PlaybackReportPhase.Paused))) {
                null
            } else {
                write(submission) {
                    isCurrentGenerationLocked(
                        submission.generation,
                        setOf(PlaybackReportPhase.Paused),
                    )
                }
            }
        }
    }

    // Writes no report. The new generation drops a flush prepared while paused, and the heartbeat
    // is relaunched.
    fun resume(): Boolean {
        val resumed = synchronized(stateMonitor) {
            if (phaseState != PlaybackReportPhase.Paused) {
                false
            } else {
                phaseState = PlaybackReportPhase.Running
                advanceGenerationLocked()
                true
            }
        }
        if (resumed) {
            launchHeartbeatIfNeeded()
        }
        return resumed
    }

    suspend fun flush(positionMs: Long, isPaused: Boolean): PlaybackReportPayload? {
        val submission = synchronized(stateMonitor) {
            if (
                phaseState != PlaybackReportPhase.Running &&
                phaseState != PlaybackReportPhase.Paused
            ) {
                return null
            }
            // Flush reuses the current generation, so it neither invalidates nor is invalidated by
            // the running heartbeat.
            val generation = reportingGeneration
            prepareSubmissionLocked(terminal = false, generation = generation) {
                reporting.progress(positionMs = positionMs, isPaused = isPaused)
            }
        } ?: return null
        return wireMutex.withLock {
            val current = isCurrentSubmission(
                submission,
                setOf(PlaybackReportPhase.Running, PlaybackReportPhase.Paused),
            )
            if (!current) {
                return@withLock null
            }
            write(submission) {
                isCurrentGenerationLocked(
                    submission.generation,
                    setOf(PlaybackReportPhase.Running, PlaybackReportPhase.Paused),
                )
            }
        }
    }

    // Allowed from any phase but Stopped, Idle included. The recovery point is saved before the
    // write, so a failed write, which throws after every retry, leaves the stop in the store for
    // later recovery.
    suspend fun stopped(positionMs: Long): PlaybackReportPayload? {
        val submission = prepareStoppedSubmission(positionMs) ?: return null
        saveRecoveryPoint(submission) { true }
        return completeStop(submission)
    }

    fun stoppedNonBlocking(positionMs: Long): PlaybackReportPayload? {
        val submission = prepareStoppedSubmission(positionMs) ?: return null
        saveRecoveryPoint(submission) { true }
        // With no terminalScope the payload is returned unwritten; only the saved recovery point
        // carries it.
        val scope = terminalScope
            ?: return submission.payload
        scope.launch {
            try {
                completeStop(submission)
            } catch (error: CancellationException) {
                throw error
            } catch (error: PlaybackReportWriteException) {
                backgroundFailureObserver(error)
            }
        }
        return submission.payload
    }

    fun updateTrackSelection(audioStreamIndex: Int?, subtitleStreamIndex: Int?) {
        synchronized(stateMonitor) {
            reporting.updateTrackSelection(audioStreamIndex, subtitleStreamIndex)
        }
    }

    // force ignores pendingRecoveryComplete, so a replay can be run again after one has already
    // finished.
    suspend fun recoverPendingStoppedReport() {
        wireMutex.withLock {
            recoverPendingStoppedReport(force = true)
        }
    }

    private fun launchHeartbeatIfNeeded() {
        val job = synchronized(stateMonitor) {
            val binding = heartbeatBinding ?: return
            if (
                phaseState != PlaybackReportPhase.Running ||
                heartbeatJob != null
            ) {
                return
            }
            // The generation is captured once. After pause or stop advances it, every later tick
            // writes nothing until the job is cancelled.
            val generation = reportingGeneration
            // LAZY start lets the job be stored in heartbeatJob, and its completion handler
            // attached, before the loop body can run.
            binding.scope.launch(start = CoroutineStart.LAZY) {
                while (isActive) {
                    delay(heartbeatIntervalMillis)
                    if (!isActive) {
                        break
                    }
                    val clock = binding.clock()
                    try {
                        heartbeat(
                            positionMs = clock.positionMs,
                            isPaused = clock.isPaused,
                            generation = generation,
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: PlaybackReportWriteException) {
                        // A failed write is reported and the loop keeps ticking.
                        backgroundFailureObserver(error)
                    }
                }
            }.also { heartbeatJob = it }
        }
        // The identity check stops a finishing old job from clearing a newer heartbeatJob.
        job.invokeOnCompletion { synchronized(stateMonitor) { if (heartbeatJob === job) heartbeatJob = null } }
        job.start()
    }

    private suspend fun heartbeat(
        positionMs: Long,
        isPaused: Boolean,
        generation: Long,
    ): PlaybackReportPayload? {
        val submission = synchronized(stateMonitor) {
            if (!isCurrentGenerationLocked(generation, setOf(PlaybackReportPhase.Running))) {
                return null
            }
            prepareSubmissionLocked(terminal = false, generation = generation) {
                reporting.progress(positionMs = positionMs, isPaused = isPaused)
            }
        } ?: return null
        return wireMutex.withLock {
            // Rechecked after the mutex is taken, because a pause or stop may have happened while
            // this call waited.
            if (!isCurrentSubmission(submission, setOf(PlaybackReportPhase.Running))) {
                null
            } else {
                write(submission) {
                    isCurrentGenerationLocked(
                        submission.generation,
                        setOf(PlaybackReportPhase.Running),
                    )
                }
            }
        }
    }

    private suspend fun recoverPendingStoppedReportIfNeeded() {
        recoverPendingStoppedReport(force = false)
    }

    private suspend fun recoverPendingStoppedReport(force: Boolean) {
        if (!force && pendingRecoveryComplete) {
            return
        }
        // A store that cannot be read is retried on the next attempt.
        val pending = try {
            pendingStoppedStore.load()
                ?.takeIf { payload -> payload.kind == PlaybackReportKind.Stopped }
        } catch (error: Throwable) {
            return
        }
        if (pending == null) {
            pendingRecoveryComplete = true
            return
        }
        try {
            writer.report(pending)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Leaving the flag false makes the next start try the replay again.
            return
        }
        // Failures to clear are ignored, and recovery still counts as done.
        runCatching { pendingStoppedStore.clearIfMatching(pending) }
        pendingRecoveryComplete = true
    }

    private suspend fun write(
        submission: Submission,
        persistFailureWhen: () -> Boolean,
    ): PlaybackReportPayload =
        try {
            writer.report(submission.payload)
            submission.payload
        } catch (error: CancellationException) {
            // Saving depends on persistFailureWhen, so a write overtaken by a later phase change
            // leaves the store unchanged.
            saveRecoveryPoint(submission, persistFailureWhen)
            throw error
        } catch (error: Throwable) {
            saveRecoveryPoint(submission, persistFailureWhen)
            throw PlaybackReportWriteException(submission.payload, error)
        }

    // Tries up to maxAttempts times. With backoff [500, 1000] and four attempts, it waits 500,
    // 1000 and 1000 ms between them, and not after the last attempt.
    private suspend fun writeStoppedWithRetry(payload: PlaybackReportPayload) {
        var lastFailure: Throwable? = null
        repeat(stopRetryPolicy.maxAttempts) { attempt ->
            try {
                writer.report(payload)
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastFailure = error
            }
            val backoff = stopRetryPolicy.backoffMillis
            val delayMillis = if (backoff.isEmpty()) {
                null
            } else {
                // Attempts past the end of the list reuse its last delay.
                backoff[min(attempt, backoff.lastIndex)]
            }
            if (attempt + 1 < stopRetryPolicy.maxAttempts && delayMillis != null && delayMillis > 0) {
                delay(delayMillis)
            }
        }
        throw PlaybackReportWriteException(payload, requireNotNull(lastFailure))
    }

    private fun prepareStoppedSubmission(positionMs: Long): Submission? {
        return synchronized(stateMonitor) {
            if (phaseState == PlaybackReportPhase.Stopped) {
                return null
            }
            cancelHeartbeatLocked()
            phaseState = PlaybackReportPhase.Stopped
            prepareSubmissionLocked(terminal = true, generation = advanceGenerationLocked()) {
                reporting.stopped(positionMs = positionMs)
            }
        }
    }

    private suspend fun completeStop(submission: Submission): PlaybackReportPayload =
        wireMutex.withLock {
            // Holding wireMutex makes the stop wait for any write in flight, so the stop is the
            // last report sent.
            writeStoppedWithRetry(submission.payload)
            // Reached only after a successful write, so a failed stop stays stored.
            runCatching { pendingStoppedStore.clearIfMatching(submission.payload) }
            submission.payload
        }

    private fun prepareSubmissionLocked(
        terminal: Boolean,
        generation: Long,
        payload: () -> PlaybackReportPayload?,
    ): Submission? {
        // A null payload returns before the counter moves, so no sequence number is used.
        val reportPayload = payload() ?: return null
        nextSequence += 1
        if (terminal) {
            // Later calls to saveRecoveryPoint use this to keep older submissions from replacing
            // the stop.
            terminalSequence = nextSequence
        }
        return Submission(
            sequence = nextSequence,
            generation = generation,
            payload = reportPayload,
        )
    }

    private fun canBeginStartWrite(): Boolean =
        synchronized(stateMonitor) { phaseState != PlaybackReportPhase.Stopped }

    private fun isCurrentSubmission(
        submission: Submission,
        phases: Set<PlaybackReportPhase>,
    ): Boolean = synchronized(stateMonitor) {
        isCurrentGenerationLocked(submission.generation, phases)
    }

    private fun isCurrentGenerationLocked(
        generation: Long,
        phases: Set<PlaybackReportPhase>,
    ): Boolean = generation == reportingGeneration && phaseState in phases

    private fun advanceGenerationLocked(): Long {
        reportingGeneration += 1L
        return reportingGeneration
    }

    private fun cancelHeartbeatLocked() {
        // The job's completion handler may also clear the field; its identity check makes that
        // harmless.
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun saveRecoveryPoint(
        submission: Submission,
        shouldPersist: () -> Boolean,
    ) {
        // pendingStoppedStore.save is called while stateMonitor is held, so state changes wait for
        // it.
        synchronized(stateMonitor) {
            if (!shouldPersist()) {
                return
            }
            // Prepared submissions can reach the mutex out of order. If heartbeat 8 failed and was
            // saved, a later failure of flush 7 does not replace it. An equal sequence can be
            // saved again.
            if (submission.sequence < latestPersistedSequence) {
                return
            }
            val requiredTerminalSequence = terminalSequence
            // Once a stop has sequence 6, a failing progress write numbered 5 cannot replace it.
            if (
                requiredTerminalSequence != null &&
                submission.sequence < requiredTerminalSequence
            ) {
                return
            }
            // Every recovery point is stored as Stopped, so a replay reports the end of playback
            // at the last known position.
            val recoveryPayload = submission
                .asStoppedRecoveryPoint()
                .payload
            val saveResult = runCatching { pendingStoppedStore.save(recoveryPayload) }
            if (saveResult.isSuccess) {
                // A failed save leaves latestPersistedSequence unchanged, so later attempts for
                // this or earlier submissions are still allowed.
                latestPersistedSequence = submission.sequence
            }
        }
    }

    private fun Submission.asStoppedRecoveryPoint(): Submission =
        copy(
            payload = payload.copy(kind = PlaybackReportKind.Stopped),
        )

    private data class Submission(
        val sequence: Long,
        val generation: Long,
        val payload: PlaybackReportPayload,
    )

    private data class HeartbeatBinding(
        val scope: CoroutineScope,
        val clock: () -> PlaybackReportClock,
    )
}
