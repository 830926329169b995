/*
 * Suspends until the playback deadline's remaining time runs out, then shows the startup timeout
 * for the given operation.
 */
package com.quanebex.visink

import com.quanebex.visink.core.player.PlaybackDeadline
import com.quanebex.visink.core.player.PlaybackOperationLease
import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.armPlaybackDeadline(
    deadline: PlaybackDeadline,
    operation: PlaybackOperationLease,
) {
    val remainingMillis = deadline.remainingMillis()
    // Zero or negative remaining time skips the wait, so the timeout shows at once.
    if (remainingMillis > 0L) {
        delay(remainingMillis)
    }
    showPlaybackStartupTimeout(operation)
}
