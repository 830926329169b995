/*
 * Both inputs are sanitized before comparison, so differences that sanitizing erases produce no
 * effect.
 */
package com.quanebex.visink.core.player

/**
 * 比较前后两份播放偏好：码率上限、直接播放或硬件解码变化时要求重新解析播放；
 * 否则仅在字幕缩放变化时给出可即时应用的新比例。
 */
object PlaybackPreferenceApplyPolicy {
    fun between(previous: PlaybackPreferences, updated: PlaybackPreferences): PlaybackPreferenceApplyEffect {
        val old = previous.sanitized()
        val new = updated.sanitized()

        val requiresResolve = old.bitrateCap != new.bitrateCap ||
            old.directPlayEnabled != new.directPlayEnabled ||
            old.hardwareDecodeEnabled != new.hardwareDecodeEnabled

        // Scale is null whenever a resolve is required, even if it changed, and also null when it
        // is unchanged.
        val subtitleScale = new.subtitleScalePercent.takeIf {
            !requiresResolve && old.subtitleScalePercent != it
        }

        // Example: changing only scale from 100 to 120 gives (false, 120), while a bitrate cap
        // change gives (true, null).
        return PlaybackPreferenceApplyEffect(
            requiresPlaybackResolve = requiresResolve,
            subtitleScalePercent = subtitleScale,
        )
    }
}
