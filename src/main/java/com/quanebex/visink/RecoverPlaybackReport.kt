/*
 * Asks the report session's coordinator to recover a pending stopped report, suspending until that
 * finishes.
 */
package com.quanebex.visink

import com.quanebex.visink.core.player.PlaybackReportSessionAttachment

internal suspend fun recoverPlaybackReport(reportSession: PlaybackReportSessionAttachment) {
    reportSession.coordinator.recoverPendingStoppedReport()
}
