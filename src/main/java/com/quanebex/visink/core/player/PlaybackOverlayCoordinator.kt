/*
 * Keeps a two-level overlay state, a primary overlay with an optional secondary above it, and
 * turns each action into a new state and an effect. Every action goes through send, which
 * dispatches to one private handler. Handlers return None when nothing changes, so effects mark
 * only real transitions. Opening or closing a primary rebuilds the state from scratch, keeping no
 * earlier secondary.
 */
package com.quanebex.visink.core.player

/**
 * 播放层级状态机。
 *
 * 协调器只表达覆盖层事实和副作用，不依赖 Android 生命周期或渲染组件。
 */
internal class PlaybackOverlayCoordinator {
    var state: PlaybackOverlayState = PlaybackOverlayState()
        private set

    fun send(action: PlaybackOverlayAction): PlaybackOverlayEffect = when (action) {
        is PlaybackOverlayAction.OpenPanel -> openPrimary(PlaybackPrimaryOverlay.Panel(action.tab))
        PlaybackOverlayAction.OpenMediaInfo -> openPrimary(PlaybackPrimaryOverlay.MediaInfo)
        is PlaybackOverlayAction.OpenSecondary -> openSecondary(action.overlay)
        PlaybackOverlayAction.CloseSecondary -> closeSecondary()
        PlaybackOverlayAction.ClosePrimary -> closePrimary()
        PlaybackOverlayAction.CloseTop -> closeTop()
        PlaybackOverlayAction.Clear -> clear()
    }

    private fun openPrimary(primary: PlaybackPrimaryOverlay): PlaybackOverlayEffect {
        // Reopening the shown primary is a no-op only without a secondary; with one showing, the
        // rebuild below drops it.
        if (state.primary == primary && state.secondary == null) return PlaybackOverlayEffect.None
        state = PlaybackOverlayState(primary = primary)
        return PlaybackOverlayEffect.PrimaryOpened(primary)
    }

    private fun openSecondary(secondary: PlaybackSecondaryOverlay): PlaybackOverlayEffect {
        // 二级覆盖层只能叠在码率面板之上
        if (state.activePanelTab != PlaybackPanelTab.Bitrate) return PlaybackOverlayEffect.None
        // An identical secondary yields None; a different one replaces it while the primary stays.
        if (state.secondary == secondary) return PlaybackOverlayEffect.None
        state = state.copy(secondary = secondary)
        return PlaybackOverlayEffect.SecondaryOpened(secondary)
    }

    private fun closeSecondary(): PlaybackOverlayEffect {
        val closed = state.secondary ?: return PlaybackOverlayEffect.None
        state = state.copy(secondary = null)
        return PlaybackOverlayEffect.SecondaryClosed(closed)
    }

    private fun closePrimary(): PlaybackOverlayEffect {
        val closed = state.primary
        // Closed marks the idle primary, so there is nothing to report.
        if (closed == PlaybackPrimaryOverlay.Closed) return PlaybackOverlayEffect.None
        state = PlaybackOverlayState()
        return PlaybackOverlayEffect.PrimaryClosed(closed)
    }

    private fun closeTop(): PlaybackOverlayEffect =
        if (state.secondary != null) closeSecondary() else closePrimary()

    private fun clear(): PlaybackOverlayEffect {
        // Clear resets to defaults but reports None even when something was open, so no close
        // effect reaches callers.
        if (state == PlaybackOverlayState()) return PlaybackOverlayEffect.None
        state = PlaybackOverlayState()
        return PlaybackOverlayEffect.None
    }
}
