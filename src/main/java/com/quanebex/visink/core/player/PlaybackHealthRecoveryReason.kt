/*
 * Lists the causes for which playback health recovery can be started.
 */
package com.quanebex.visink.core.player

internal enum class PlaybackHealthRecoveryReason {
    BufferingStalledWithoutData,
    PlayingFrozen,
    StartupStalledWithDownload,
    StartupFalsePlaying,
    ResumeDeadPipeline,
    BackendFailure,
    RecoveryStartFailed,
}
