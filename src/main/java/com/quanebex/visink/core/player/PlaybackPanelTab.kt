/*
 * Tabs a Panel primary overlay exposes through activePanelTab.
 */
package com.quanebex.visink.core.player

/**
 * 播放器面板支持的标签页。
 */
enum class PlaybackPanelTab {
    Subtitle,
    Audio,
    Bitrate,
    Chapter,
    Episode,
}
